/*
 * Shows order history records as outlined cards in a RecyclerView list. onCreateViewHolder builds
 * an empty styled card, and onBindViewHolder clears it and rebuilds a vertical column of labels
 * from one record each time a position is bound. It then points the card's click at the open
 * callback. Item identity and change detection come from OrderDiffCallback, so lists passed to
 * submitList are diffed by fingerprint.
 */
package app.history.ui

import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.orderhistory.OrderHistoryRecord
import app.ui.formatDistanceDuration
import app.ui.dp
import app.ui.formatDecimal
import app.ui.createPointRow
import app.ui.createPriceBlock
import app.ui.createLabel
import app.ui.formatTariffClass
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.s8.price.R

/**
 * open receives the bound record when its card is tapped; its return value is ignored.
 */
class OrderAdapter(
    val open: (OrderHistoryRecord) -> Any?,
) : ListAdapter<OrderHistoryRecord, OrderAdapter.CardViewHolder>(OrderDiffCallback) {
    class CardViewHolder(
        val card: MaterialCardView,
    ) : RecyclerView.ViewHolder(card)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val card = MaterialCardView(parent.context).apply {
            radius = dp(context, 8).toFloat()
            cardElevation = 0f
            setCardBackgroundColor(context.getColor(R.color.surface))
            strokeWidth = dp(context, 1)
            setStrokeColor(context.getColor(R.color.border))
            isClickable = true
            isFocusable = true
            // RecyclerView.LayoutParams are needed because the card is the item view itself; the
            // bottom margin keeps consecutive cards 12dp apart.
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            ).apply {
                bottomMargin = dp(context, 12)
            }
        }
        return CardViewHolder(card)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        val record = getItem(position)
        val card = holder.card
        val context = card.context
        // Holders are recycled, so the previous record's views must be removed first; without this
        // a reused card would stack two orders' content.
        card.removeAllViews()
        card.addView(
            LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 12))
                // The header joins date, city and tariff with dots and drops blank parts, so an
                // empty city gives just the date and tariff with no doubled separator.
                addView(
                    createLabel(
                        context,
                        listOf(
                            SimpleDateFormat("dd.MM · HH:mm", Locale.getDefault())
                                .format(Date(record.createdAt)),
                            record.city,
                            formatTariffClass(record.tariffClass),
                        ).filter { it.isNotBlank() }.joinToString(" · "),
                        12,
                        8,
                    ),
                )
                addView(createPointRow(context, "А", record.pointA, R.color.primary))
                addView(createPointRow(context, "Б", record.pointB, R.color.accent))
                addView(createPriceBlock(context, record))
                // The summary line holds the predicted distance and duration, then " · ×" and the
                // formatted surge multiplier, with 12dp of top padding above it.
                addView(
                    createLabel(
                        context,
                        formatDistanceDuration(record.predictedDistanceKm, record.predictedDurationMin) +
                            " · ×" + formatDecimal(2, record.surgeMultiplier),
                        12,
                        8,
                    ).apply {
                        setPadding(0, dp(context, 12), 0, 0)
                    },
                )
                // Ratings outside 1..5 are shown as a dash.
                val rating = record.passengerRating?.takeIf { it.isFinite() && it in 1.0..5.0 }
                // isFinite also turns NaN into a dash. The Russian locale prints a comma as the
                // decimal separator, so 4.5 shows as "4,50".
                val ratingText = if (rating != null) "%.2f".format(Locale("ru"), rating) else "—"
                addView(
                    createLabel(context, context.getString(R.string.history_rating, ratingText), 12, 8).apply {
                        setPadding(0, dp(context, 4), 0, 0)
                    },
                )
                // Only priceSource "formula" or "screen_yandex_adjusted" counts as known; any
                // other value adds the warning label at the bottom of the card.
                if (
                    when (record.priceSource) {
                        "formula" -> PriceSourceKind.FORMULA
                        "screen_yandex_adjusted" -> PriceSourceKind.SCREEN
                        else -> PriceSourceKind.UNKNOWN
                    } == PriceSourceKind.UNKNOWN
                ) {
                    addView(createLabel(context, context.getString(R.string.history_unknown_profile_warning), 11, 8))
                }
            },
        )
        // The listener captures this record, and rebinding the holder to another position replaces
        // it.
        card.setOnClickListener { open(record) }
    }
}
