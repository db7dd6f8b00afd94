/*
 * Runs the repository's pending sync and turns any thrown exception into a failed Result.
 */
package app.history.ui

import ru.s8.price.history.OrderHistoryActivity

suspend fun syncPendingOrders(activity: OrderHistoryActivity): Result<Unit> =
    runCatching {
        PredictionRepository.syncPending(activity.applicationContext)
    }
