/*
 * Stands in for the Yandex Taxi tariff web page (https://taxi.yandex.ru/<city slug>/tariff/), which
 * cannot be reached here. Served on the backend stand-in's server, so the app reaches it through the
 * same setting (app.webview.ApiTarget.server). For each city slug of stubs/backend/tariffs.json it
 * builds the page the app reads: the city's tariff classes as the "initialState" object of the
 * page's script (bunker → zonaltariffdescription → max_tariffs, each class's prices in one interval
 * and price group). Any other path answers 404.
 */
package backend

import com.sun.net.httpserver.HttpServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class TariffPages(private val dir: File) {

    /** Serves the pages on [server] for every path no other context takes. */
    fun register(server: HttpServer) {
        server.createContext("/") { ex ->
            try {
                val slug = Regex("^/([^/]+)/tariff/?$").find(ex.requestURI.path)?.groupValues?.get(1)
                val page = slug?.let(::page)
                val bytes = (page ?: "Not found").toByteArray()
                ex.responseHeaders.add("Content-Type", if (page != null) "text/html; charset=utf-8" else "text/plain")
                ex.sendResponseHeaders(if (page != null) 200 else 404, bytes.size.toLong())
                ex.responseBody.write(bytes)
            } finally {
                ex.close()
            }
        }
    }

    /** The tariff page of [slug], or null for a city the data does not hold. */
    fun page(slug: String): String? {
        val classes = JSONObject(File(dir, "tariffs.json").readText()).optJSONArray(slug) ?: return null
        val maxTariffs = JSONArray()
        for (i in 0 until classes.length()) {
            val cls = classes.getJSONObject(i)
            val group = JSONObject().put("prices", cls.getJSONArray("prices"))
            val interval = JSONObject().put("price_groups", JSONArray().put(group))
            maxTariffs.put(JSONObject().put("id", cls.getString("id")).put("name", cls.getString("name")).put("intervals", JSONArray().put(interval)))
        }
        val state = JSONObject().put("bunker", JSONObject().put("zonaltariffdescription", JSONObject().put("max_tariffs", maxTariffs)))
        return "<html><head><title>Тарифы</title></head><body><script>window.__STATE__ = ({\"initialState\":$state})</script></body></html>"
    }
}
