package app.format

import android.content.Context
import android.content.ServiceConnection
import app.address.AddressNormalizer
import app.pricing.Currencies

/** Text for prices, currencies and HTTP errors, and the name and route comparisons the overlay uses. */
object PriceFormatter {
    /** "HTTP 403: active_elsewhere", or "HTTP 500" when the server gave no reason. */
    @JvmStatic
    fun describeHttpError(code: Int, reason: String): String =
        if (reason.isBlank()) "HTTP $code" else "HTTP $code: $reason"

    /** True when both name the same city once normalized (case, ё, punctuation); two blanks are the same. */
    @JvmStatic
    fun sameCity(first: String, second: String): Boolean =
        AddressNormalizer.normalize(first) == AddressNormalizer.normalize(second)

    /** True when the order keeps the last order's points and settlement; a null settlement reads as blank. */
    @JvmStatic
    fun isSameRoute(lastPointA: String, lastPointB: String, lastSettlement: String?, pointA: String, pointB: String, settlement: String?): Boolean =
        pointA == lastPointA && pointB == lastPointB && settlement.orEmpty() == lastSettlement.orEmpty()

    /** The price in whole units with its currency, e.g. "460 ₽". */
    @JvmStatic
    fun formatPrice(currencySymbol: String, price: Double): String = "${Math.round(price)} ${displayCurrency(currencySymbol)}"

    /** The symbol to show for a currency given by code ("KZT" gives "₸") or by symbol; blank gives "₽". */
    @JvmStatic
    fun displayCurrency(currency: String): String = Currencies.fromCode(currency)?.symbol ?: currency.trim().ifBlank { "₽" }

    /** Unbinds [connection] from [context]; a connection that is no longer bound is let be. */
    @JvmStatic
    fun unbindServiceSafely(context: Context, connection: ServiceConnection) {
        try {
            context.unbindService(connection)
        } catch (e: IllegalArgumentException) {
        }
    }
}
