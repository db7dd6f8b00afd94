package app.webview

/** The Yandex account the user signed in with. */
data class YandexProfile(val uid: String, val email: String, val login: String, val displayName: String)
