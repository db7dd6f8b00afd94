package app.pricing

import accessibility.screen.AddressParser
import app.webview.YandexWebViewRouter
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.OkHttpClient

/**
 * Builds one value per index. The result type depends on the index, so callers must cast.
 */
class LazyFactory(private val caseIndex: Int) : () -> Any {
    override fun invoke(): Any = when (caseIndex) {
        // Keys are lowercase names and aliases. On duplicate keys, toMap keeps the last city.
        0 -> CityResolver.cities
            .flatMap { city -> listOf(city.name.lowercase() to city) + city.aliases.map {
                it.lowercase() to city } }.toMap()

        // Ordered longest first, so a name precedes any shorter name it contains.
        1 -> CityResolver.cities.map { it.name }
            .sortedByDescending { it.length }

        2 -> CityResolver.cities.flatMap { city -> city.aliases.map { it.lowercase() to city } }
            .sortedByDescending { it.first.length }

        // One thread and no queue. A task submitted while it is busy throws
        // RejectedExecutionException. The idle thread exits after 30 s.
        3 -> ThreadPoolExecutor(
            1, 1, 30L, TimeUnit.SECONDS,
            SynchronousQueue(),
            NamedThreadFactory(1), ThreadPoolExecutor.AbortPolicy()
        ).also { it.allowCoreThreadTimeOut(true) }

        // A call is capped at 5 s. Redirects and retries are off, so a 3xx response comes back as
        // is.
        4 -> OkHttpClient.Builder()
            .connectTimeout(3L, TimeUnit.SECONDS)
            .readTimeout(4L, TimeUnit.SECONDS)
            .writeTimeout(4L, TimeUnit.SECONDS)
            .callTimeout(5, TimeUnit.SECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .build()

        5 -> emptySet<String>()

        // " PDF, zip" becomes {".pdf", ".zip"}. A missing config gives an empty set.
        6 -> YandexWebViewRouter.config?.blockExtensions
            ?.split(",")
            ?.map { ".${it.trim().lowercase()}" }
            ?.toSet()
            ?: emptySet<String>()

        7 -> buildMap<String, String> {
                for (city in CityResolver.cities) {
                    // Regions are skipped. A city's own name overwrites an earlier entry, but an
                    // alias never replaces an existing key.
                    if (AddressParser.isRegion(city.name)) continue
                    val self = city.name
                    put(AddressParser.normalizeName(city.name), self)
                    for (alias in city.aliases) putIfAbsent(AddressParser.normalizeName(alias), self)
                }
            }

        // Random value in [65536, Int.MAX_VALUE]
        else -> Random.nextInt(2147418112) + 65536
    }
}
