/*
 * After waiting delayMillis, registers the token with the bridge only if it is still the stored
 * current token and is not yet the registered one. A token replaced during the delay, or one
 * already registered, is skipped. Missing preference values read as empty strings.
 */
package app.push.rustore

import android.content.Context
import kotlinx.coroutines.delay
import ru.s8.price.push.RuStorePushBridge

internal class RuStoreTokenSync(
    private val context: Context,
    private val bridge: RuStorePushBridge,
    private val token: String,
    private val delayMillis: Long
) {
    suspend fun sync() {
        delay(delayMillis)
        val currentToken = context.getSharedPreferences("s8_push", Context.MODE_PRIVATE)
            .getString("rustore_token", null)
            .orEmpty()
        val registeredToken = context.getSharedPreferences("s8_push", Context.MODE_PRIVATE)
            .getString("rustore_registered_token", null)
            .orEmpty()
        if (currentToken == token && registeredToken != token) {
            bridge.register(context, token)
        }
    }
}
