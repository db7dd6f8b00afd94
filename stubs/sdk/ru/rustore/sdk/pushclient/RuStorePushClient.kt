/*
 * Stand-in for the RuStore push SDK's ru.rustore.sdk.pushclient.RuStorePushClient, which no registry
 * serves. The SDK hands out this installation's push token; the stand-in makes one random token the
 * first time it is asked and answers it from then on.
 */
package ru.rustore.sdk.pushclient

import java.security.SecureRandom
import ru.rustore.sdk.core.tasks.Task

object RuStorePushClient {

    private val token: String by lazy {
        ByteArray(24).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    }

    fun getToken(): Task<String> = Task.of { token }
}
