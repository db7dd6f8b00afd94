package app.webview

import kotlinx.coroutines.CoroutineScope

/**
 * The fallback of a route session still waiting on the WebView: fetches the route page over HTTP
 * once more and, when it holds a route and the session is still current, finishes the session
 * with it.
 */
class LatePrefetchJob(private val session: PageLoadSession) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val router = YandexWebViewRouter
        if (!router.isCurrent(session)) return
        val late = router.fetchRouteHtml(session.routeUrl, session.cookies, true)
        val route = late?.result
        if (late == null || route == null) {
            session.methods.add(MethodAttempt("late-prefetch", false, "нет RR"))
            return
        }
        if (!router.isCurrent(session)) return
        session.methods.add(MethodAttempt("late-prefetch", true, String.format("%.1fкм %.0fмин", route.distanceKm, route.durationInTrafficMin)))
        router.finishRequest(session, late, "", done = true, resumeCaller = true)
    }
}
