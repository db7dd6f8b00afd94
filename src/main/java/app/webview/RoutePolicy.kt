package app.webview

import org.json.JSONObject

/** How a route is looked up: by the web router alone, or with the cloud gateway the config turns on. */
enum class RoutePolicy { WEB_ROUTER, CLOUD_GATEWAY }

/** The policy of the router's config: the cloud gateway when features.cloud_gateway has a mode. */
fun currentRoutePolicy(): RoutePolicy {
    val features = runCatching { JSONObject(YandexWebViewRouter.config?.featuresJson ?: "{}") }.getOrNull()
    val mode = features?.optJSONObject("cloud_gateway")?.optString("mode", "").orEmpty()
    return if (mode.isBlank()) RoutePolicy.WEB_ROUTER else RoutePolicy.CLOUD_GATEWAY
}
