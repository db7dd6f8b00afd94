package app.sync

import android.content.Context
import app.orderhistory.OrderHistoryRecord
import app.webview.S8Api

/** Sends priced orders and their trip facts to the backend's order history. Both block. */
object OrderSyncApi {
    /** True when the backend stored the prediction. */
    fun sendPrediction(context: Context, record: OrderHistoryRecord): Boolean =
        S8Api.postOrderHistory(context, "/v1/order-history/prediction", S8Api.orderToJson(record, false))

    /** True when the backend updated the order's stored prediction with the fact. */
    fun sendFact(context: Context, record: OrderHistoryRecord): Boolean =
        S8Api.postOrderHistory(context, "/v1/order-history/fact", S8Api.orderToJson(record, true))
}
