package app.webview

import android.content.Context

/** Looks up the signed-in Yandex account through the backend, which holds it since the sign-in. */
object YandexProfileFetcher {
    /** The account kept in [ProfileCache], else the backend's; null without a token or on failure. Blocks. */
    fun fetchProfile(context: Context): YandexProfile? {
        ProfileCache.profile?.let { return it }
        val token = S8Api.getAccessToken(context) ?: return null
        return try {
            val json = S8Api.callBackend("https://api.backend.example/v1/profile", token, null, context)
            if (json.optString("status") != "ok") return null
            YandexProfile(
                json.optString("uid", ""),
                json.optString("email", ""),
                json.optString("login", ""),
                json.optString("display_name", "")
            ).also { ProfileCache.profile = it }
        } catch (e: Exception) {
            null
        }
    }
}
