/*
 * Lazily creates and caches one push bridge by calling its no-arg constructor through reflection,
 * and reports any failure to the log and to health events. syncBridge then asks that bridge to
 * fetch a token. loadBridge holds the object lock, so concurrent first calls create at most one
 * instance. A failed load is not cached, so later calls try again.
 */
package app.push.rustore

import android.content.Context
import android.util.Log
import app.health.HealthEvents
import ru.s8.price.push.PushBridge
import ru.s8.price.push.RuStorePushBridge

internal object PushBridgeProvider {
    /**
     * Volatile so that syncBridge's unlocked read sees a bridge stored under the lock by another
     * thread.
     */
    @Volatile
    private var bridge: PushBridge? = null

    fun loadBridge(context: Context): PushBridge? {
        synchronized(this) {
            bridge?.let { return it }
            val result = runCatching {
                RuStorePushBridge::class.java.getConstructor().newInstance() as PushBridge
            }
            result.exceptionOrNull()?.let { error ->
                Log.w("S8Push", "RuStore push bridge unavailable: ${error.javaClass.simpleName}")
                HealthEvents.recordEvent(
                    context,
                    "push_error",
                    "rustore_push",
                    error = "bridge_${error.javaClass.simpleName}"
                )
            }
            val loadedBridge = result.getOrNull()
            if (loadedBridge != null) {
                bridge = loadedBridge
            }
            return loadedBridge
        }
    }

    fun syncBridge(context: Context) {
        // If loading still yields null, nothing is fetched and no sync error is recorded; the load
        // failure was already reported.
        val resolvedBridge = bridge ?: loadBridge(context)
        runCatching {
            if (resolvedBridge != null) {
                resolvedBridge.fetchToken(context.applicationContext)
            }
        }.onFailure { error ->
            Log.w("S8Push", "RuStore push sync failed", error)
            HealthEvents.recordEvent(
                context,
                "push_error",
                "rustore_push",
                error = "sync_${error.javaClass.simpleName}"
            )
        }
    }
}
