package app.pricing

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale
import ru.s8.price.R

/**
 * The profile screen's payment history: one row per payment, its date, plan and amount over its
 * status. The screen fills [items] and notifies.
 */
class PaymentsAdapter : RecyclerView.Adapter<PaymentsAdapter.RowHolder>() {

    /** One payment: id, amount in roubles, plan type, status and ISO creation time. */
    data class PaymentItem(val id: String, val amount: Double, val type: String, val status: String, val dateIso: String)

    class RowHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    val items: MutableList<PaymentItem> = mutableListOf()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder {
        val text = TextView(parent.context)
        val padding = (12 * parent.resources.displayMetrics.density).toInt()
        text.setPadding(0, padding, 0, padding)
        text.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return RowHolder(text)
    }

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items[position]
        val context = holder.text.context
        val plan = when (item.type) {
            "weekly" -> context.getString(R.string.payment_type_weekly)
            "monthly" -> context.getString(R.string.payment_type_monthly)
            else -> item.type
        }
        val status = when (item.status) {
            "succeeded", "paid" -> context.getString(R.string.payment_status_paid)
            "pending" -> context.getString(R.string.payment_status_pending)
            else -> context.getString(R.string.payment_status_failed)
        }
        // The date part of the ISO time ("2026-03-01T10:00:00Z" gives "2026-03-01").
        holder.text.text = item.dateIso.substringBefore('T') + " \u00b7 " + plan + " \u00b7 " +
            String.format(Locale("ru"), "%.0f \u20bd", item.amount) + "\n" + status
    }
}
