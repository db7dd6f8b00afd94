package app.pricing

import android.content.Context
import app.webview.YandexProfile
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import ru.s8.price.ProfileActivity
import ru.s8.price.R

suspend fun profileLoader(profile: ProfileActivity) {
    // Gives up after 2.5 seconds; a timeout is handled like a null profile.
    val fetched: YandexProfile? = withTimeoutOrNull(2500L) { profileRefreshTask(profile) }

    if (fetched != null) {
        val json = JSONObject()
            .put("uid", fetched.uid)
            .put("email", fetched.email)
            .put("login", fetched.login)
            .put("displayName", fetched.displayName)
        // Stores the four profile fields as JSON under "profile_json".
        profile.getSharedPreferences("s8_yandex_profile", Context.MODE_PRIVATE).edit()
            .putString("profile_json", json.toString())
            .apply()
        profile.bindAccount(fetched)
    } else if (
        profile.tvAccountEmail.text.isBlank() ||
        profile.tvAccountEmail.text == profile.getString(R.string.account_loading)
    ) {
        // Only replaces blank or placeholder text, so an account already shown survives a failed
        // refresh.
        profile.tvAccountEmail.text = profile.getString(R.string.account_error)
        profile.tvAccountUid.text = profile.getString(R.string.page_dash)
    }
}
