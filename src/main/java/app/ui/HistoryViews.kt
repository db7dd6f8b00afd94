package app.ui

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.common.AppUtils
import app.orderhistory.OrderHistoryRecord
import java.util.Locale
import kotlin.math.roundToLong
import ru.s8.price.R

/** [value] density-independent pixels in pixels of [context]'s display. */
fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density + 0.5f).toInt()

/** A text view of [sizeSp] in the colour [colorRes], bold when asked. */
fun createStyledText(context: Context, text: String, sizeSp: Int, colorRes: Int, bold: Boolean): TextView =
    TextView(context).apply {
        this.text = text
        textSize = sizeSp.toFloat()
        setTextColor(context.getColor(colorRes))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

/**
 * A text view of [sizeSp] styled by [style]'s flags: 4 bold, 8 the secondary colour (the primary
 * one without it).
 */
fun createLabel(context: Context, text: String, sizeSp: Int, style: Int): TextView =
    createStyledText(
        context,
        text,
        sizeSp,
        if (style and 8 != 0) R.color.history_text_secondary else R.color.history_text_primary,
        style and 4 != 0,
    )

/** A route point: its bold [marker] in [colorRes] ("А", "Б", "•"), then the address. */
fun createPointRow(context: Context, marker: String, address: String, colorRes: Int): View =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(context, 4), 0, dp(context, 4))
        addView(createStyledText(context, marker, 14, colorRes, true).apply { minWidth = dp(context, 20) })
        addView(
            createLabel(context, address.ifBlank { "—" }, 14, 0),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f),
        )
    }

/**
 * The order's predicted price in bold and, once the real fare is known, the fare with the
 * prediction's deviation from it in percent.
 */
fun createPriceBlock(context: Context, record: OrderHistoryRecord): View =
    LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        setPadding(0, dp(context, 8), 0, 0)
        val currency = AppUtils.currencySymbol(record)
        addView(createLabel(context, formatMoney(currency, record.predictedPrice.takeIf { it > 0 }), 18, 4))
        val actual = record.actualPrice
        if (actual != null && actual > 0) {
            val deviation = AppUtils.priceDeviationPercent(record)
            val text = context.getString(R.string.history_fact_price, formatMoney(currency, actual)) +
                (deviation?.let { " (" + (if (it > 0) "+" else "") + formatDecimal(1, it) + "%)" } ?: "")
            addView(createLabel(context, text, 14, 8).apply { setPadding(dp(context, 12), 0, 0, 0) })
        }
    }

/** [value] with [digits] decimals and the Russian decimal comma: 1.2 with 2 gives "1,20". */
fun formatDecimal(digits: Int, value: Double): String = String.format(Locale("ru"), "%.${digits}f", value)

/** "12,3 км · 15 мин": the distance with one decimal, the time in whole minutes. */
fun formatDistanceDuration(km: Double, min: Number): String =
    formatDecimal(1, km) + " км · " + min.toDouble().roundToLong() + " мин"

/** A sum in whole units with the [currency] symbol after it; a dash when there is none. */
fun formatMoney(currency: String, value: Number?): String =
    if (value == null) "—" else value.toDouble().roundToLong().toString() + " " + currency

/** The shown name of a tariff class, as the main screen's tariff list names them; other classes as they are. */
fun formatTariffClass(cls: String): String = when (cls.lowercase(Locale.ROOT)) {
    "econom" -> "Эконом"
    "business" -> "Комфорт"
    "comfortplus" -> "Комфорт+"
    "vip" -> "Бизнес"
    "ultimate" -> "Премьер"
    else -> cls
}
