package app.apiclient

/**
 * A Play services API client.
 */
fun interface ApiClient {
    /** Disconnects, giving [reason]. */
    fun disconnect(reason: String)
}
