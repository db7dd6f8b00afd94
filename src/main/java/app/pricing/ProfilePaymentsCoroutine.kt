/*
 * Fetches payment history on the IO dispatcher, converts each entry to a
 * PaymentsAdapter.PaymentItem and shows the list, or the empty message when nothing came back;
 * finishLoading always runs last.
 */
package app.pricing

import android.view.View
import app.webview.PaymentHistoryItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.s8.price.ProfileActivity

suspend fun ProfileActivity.loadPayments() {
    try {
        val payments: List<PaymentHistoryItem>? = withContext(Dispatchers.IO) {
            fetchPayments()
        }
        // A null result and an empty list are treated alike, both showing tvNoPayments.
        if (!payments.isNullOrEmpty()) {
            val paymentsAdapter = paymentsAdapter
            val ads = payments.map { payment ->
                PaymentsAdapter.PaymentItem(
                    id = payment.paymentId,
                    amount = payment.amount,
                    type = payment.type,
                    status = payment.status,
                    dateIso = payment.createdAt
                )
            }
            // Items are replaced, not merged, so a reload never duplicates rows.
            paymentsAdapter.items.clear()
            paymentsAdapter.items.addAll(ads)
            paymentsAdapter.notifyDataSetChanged()
            tvNoPayments.visibility = View.GONE
            rvPayments.visibility = View.VISIBLE
        } else {
            tvNoPayments.visibility = View.VISIBLE
            rvPayments.visibility = View.GONE
        }
    } finally {
        finishLoading()
    }
}
