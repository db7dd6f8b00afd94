package app.webview

/** The Yandex account fetched in this process; cleared on sign-out so the next account is fetched. */
object ProfileCache {
    @Volatile
    var profile: YandexProfile? = null

    @JvmStatic
    fun clear() {
        profile = null
    }
}
