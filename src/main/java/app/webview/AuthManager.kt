package app.webview

/**
 * The access token of the signed-in account as last seen by S8Api, for the calls that have no
 * context to read it from (SubscriptionApi). Reset on sign-out.
 */
object AuthManager {
    @Volatile
    var token: String? = null

    fun reset() {
        token = null
    }
}
