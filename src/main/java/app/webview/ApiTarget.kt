package app.webview

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor

/**
 * The backend plane a request is checked against: CLOUD for the gateway "function" endpoint, API
 * for every other one.
 */
enum class ApiTarget {
    CLOUD,
    API;

    companion object {
        /**
         * The one setting that points the app at its servers. Null (the default) keeps the hosts the
         * code names; a base URL such as "http://127.0.0.1:8080" sends every request of the clients
         * that carry [redirect] there instead, path and query kept. Read from the system property
         * "s8.server" at start.
         */
        @Volatile
        var server: String? = System.getProperty("s8.server")

        /** Rewrites each request's scheme, host and port to [server] while it is set. */
        val redirect = Interceptor { chain ->
            val base = server?.toHttpUrl()
            val request = chain.request()
            if (base == null) {
                chain.proceed(request)
            } else {
                val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
                chain.proceed(request.newBuilder().url(url).build())
            }
        }
    }
}
