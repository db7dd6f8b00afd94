package app.api

import app.apiclient.ApiClient

/**
 * A connection to a Play services API through [client]; [onConnected] runs once it is connected.
 */
class ApiConnection(@JvmField val client: ApiClient, private val onConnected: Runnable) {
    fun handleConnected() = onConnected.run()
}
