package app.pricing

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import app.fare.Tariff
import java.util.Locale
import ru.s8.price.R
import ru.s8.price.TariffsActivity

/**
 * Shows [tariffs] on the tariff screen under [header]: one block per class with its boarding,
 * per-km, per-minute and minimum prices in the city's currency. Ends the load: the progress and
 * status hide and Update works again. Runs on the main thread.
 */
class TariffListRenderer(
    private val activity: TariffsActivity,
    private val tariffs: List<Tariff>,
    private val header: String,
) : Runnable {
    override fun run() {
        val container = activity.containerLayout
        container.removeAllViews()
        container.addView(TextView(activity).apply {
            text = header
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
        })
        val symbol = activity.currencySymbol
        for (tariff in tariffs) {
            container.addView(TextView(activity).apply {
                text = tariff.displayName + "\n" + activity.getString(
                    R.string.tariff_prices,
                    money(tariff.oncePrice, symbol),
                    money(tariff.perKm, symbol),
                    money(tariff.perMin, symbol),
                    money(tariff.minPrice, symbol),
                )
                val padding = (8 * resources.displayMetrics.density).toInt()
                setPadding(0, padding, 0, padding)
            })
        }
        activity.progressBar.visibility = View.GONE
        activity.tvStatus.visibility = View.GONE
        activity.btnUpdate.isEnabled = true
        activity.loading = false
    }

    /** "12,5 ₽": up to two decimals, none for whole sums. */
    private fun money(value: Double, symbol: String): String =
        String.format(Locale("ru"), if (value % 1.0 == 0.0) "%.0f %s" else "%.2f %s", value, symbol)
}
