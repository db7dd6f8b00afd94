/*
 * Tells the list adapter that records with equal fingerprints are one order, which is redrawn only
 * when equals reports a change.
 */
package app.history.ui

import androidx.recyclerview.widget.DiffUtil
import app.orderhistory.OrderHistoryRecord

object OrderDiffCallback : DiffUtil.ItemCallback<OrderHistoryRecord>() {
    override fun areItemsTheSame(oldItem: OrderHistoryRecord, newItem: OrderHistoryRecord): Boolean =
        oldItem.orderFingerprint == newItem.orderFingerprint

    override fun areContentsTheSame(oldItem: OrderHistoryRecord, newItem: OrderHistoryRecord): Boolean =
        oldItem == newItem
}
