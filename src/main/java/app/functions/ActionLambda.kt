/*
 * Bundles several unrelated one-argument callbacks into one function type, choosing the branch by
 * kind and using target as the captured receiver or value. Each branch casts target and the
 * argument to the types it expects, so a kind paired with the wrong objects fails with
 * ClassCastException. Branches that only cause side effects return Unit.
 */
package app.functions

import app.pricing.FileLogger
import app.pricing.LazyFactory
import app.orderhistory.NodeInfoWithBounds
import app.orderhistory.OrderHistoryRecord
import app.fare.CalculatedPrice
import ru.landador.service.OrderOverlay
import ru.landador.service.PriceSnapshotCache
import ru.s8.price.R
import ru.s8.price.history.OrderHistoryActivity
import app.rating.parse.RideCommentParser
import android.app.Activity
import android.widget.Toast

class ActionLambda(private val target: Any?, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = when (kind) {
        0 -> (target as LazyFactory).invoke()
        1 -> {
            val activity = target as OrderHistoryActivity
            activity.selectedOrderId = (p1 as OrderHistoryRecord).orderFingerprint
            activity.updateUi()
            Unit
        }
        2 -> (target as RideCommentParser).parseAmount((p1 as MatchResult).groupValues[1])
        3 -> {
            (p1 as OrderOverlay).setHighlighted((target as PriceSnapshotCache.Snapshot?)?.rating == 5.0)
            Unit
        }
        4 -> {
            (p1 as OrderOverlay).showPrice(target as CalculatedPrice, 0.0, 0.0)
            Unit
        }
        5 -> (p1 as NodeInfoWithBounds) != (target as NodeInfoWithBounds)
        6 -> {
            val reason = p1 as String
            val activity = target as Activity
            FileLogger.warning("Updates", "rustore_update_flow_failed reason=$reason")
            // The toast is skipped once the activity is finishing or destroyed, so a late failure
            // report only logs.
            if (!activity.isFinishing && !activity.isDestroyed) {
                Toast.makeText(activity, R.string.update_unavailable, Toast.LENGTH_LONG).show()
            }
            Unit
        }
        else -> if (p1 === (target as AbstractCollection<*>)) "(this Collection)" else p1.toString()
    }
}
