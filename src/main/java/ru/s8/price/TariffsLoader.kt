package ru.s8.price

import app.fare.Tariff
import app.fare.TariffRepo
import app.pricing.RunnableDispatcher
import app.pricing.ShowErrorMessage
import app.pricing.ShowNoTariffsMessage
import app.pricing.ShowTariffsTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The tariff screen's loads for its city, run on the screen's IO scope; the outcome is shown on
 * the main thread: the sorted list, "no tariffs" or the error.
 */
object TariffsLoader {

    /** On start: the config's or the stored tariffs, stale ones included; fetched only when there are none. */
    suspend fun loadCached(activity: TariffsActivity) {
        val city = activity.cityName
        if (city.isBlank()) return
        show(activity) { TariffRepo.loadTariffs(activity, city, false) }
    }

    /**
     * A refresh: fresh tariffs (config, a cache younger than a day, else the tariff page); after the
     * Update button the page is fetched first.
     */
    suspend fun fetch(activity: TariffsActivity) {
        val city = activity.cityName
        if (city.isBlank()) {
            withContext(Dispatchers.Main, ShowNoTariffsMessage(activity, null).asBlock())
            return
        }
        withContext(Dispatchers.Main) { RunnableDispatcher(activity, 1).run() }
        val force = activity.refreshRequested
        activity.refreshRequested = false
        show(activity) { if (force) TariffRepo.refreshTariffs(activity, city) else TariffRepo.loadTariffs(activity, city, true) }
    }

    private suspend fun show(activity: TariffsActivity, load: suspend () -> List<Tariff>) {
        try {
            val tariffs = load()
            withContext(Dispatchers.Main, ShowTariffsTask(null, tariffs, activity).asBlock())
        } catch (e: Exception) {
            withContext(Dispatchers.Main, ShowErrorMessage(activity, e, null).asBlock())
        }
    }

    /** The compiled coroutine bodies (ShowTariffsTask and the like) as the block withContext runs. */
    @Suppress("UNCHECKED_CAST")
    private fun Any.asBlock() = this as suspend CoroutineScope.() -> Unit
}
