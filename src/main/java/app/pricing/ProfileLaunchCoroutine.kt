/*
 * Suspends while PriceApi.fetchPaymentHistory runs with this activity as argument.
 */
package app.pricing

import app.webview.PriceApi
import ru.s8.price.ProfileActivity

suspend fun ProfileActivity.runOnIo() = PriceApi.fetchPaymentHistory(this)
