package workmanager

import kotlinx.coroutines.CoroutineDispatcher

/**
 * A WorkManager task executor that also offers its threads as a coroutine dispatcher.
 */
interface WorkTaskRunner {
    val taskCoroutineDispatcher: CoroutineDispatcher
}
