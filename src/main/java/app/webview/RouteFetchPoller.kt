/*
 * Starts a fetch script in a page session, then polls a JS status expression until it reports a
 * result or an error, or the tries run out. Each outcome is recorded as a MethodAttempt in the
 * session's methods. Only a RESULT reaches finish, which on success also closes the request
 * through the router. The class is itself a suspend function of a CoroutineScope, so it can be
 * launched directly, and the scope argument is unused. Polling stops early once the router no
 * longer treats this route as current.
 */
package app.webview

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import app.logging.ErrorLogger

/**
 * Поллит результат fetch в browser-session JS, пока не получим RESULT, ERROR
 * или не исчерпаем все 6 попыток (по 400 мс). Итог записывается в попытки сессии.
 */
internal class RouteFetchPoller(
    private val route: PageLoadSession,
    private val script: String
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val methods = route.methods
        try {
            // When the start fails, that is recorded once and nothing is polled.
            val startResult = YandexWebViewRouter.webViewHost.evaluateScript(route.sessionId, script)
            if (startResult.isFailure) {
                methods.add(MethodAttempt("fetch", false, "start failed"))
                return
            }
            // Six tries 400 ms apart allow about 2.4 s before a timeout is recorded. A try whose
            // evaluation fails reads as "", which ends the loop as unknown, not as pending.
            repeat(6) { attempt ->
                delay(400)
                // Returning here records nothing, so a superseded route leaves no fetch attempt.
                if (!YandexWebViewRouter.isCurrent(route)) return
                val raw = runJs().getOrNull()
                // The JS value arrives as a JSON string literal, so the surrounding quotes and
                // common escapes are undone here. A null result becomes "" and falls to
                // "неизвестный".
                // An escaped backslash is held as NUL, which the literal never holds raw, until the
                // other escapes are undone, so \\n stays a backslash and n.
                val value = raw
                    ?.trim()
                    ?.removePrefix("\"")
                    ?.removeSuffix("\"")
                    ?.replace("\\\\", "\u0000")
                    ?.replace("\\u003C", "<")
                    ?.replace("\\u003E", ">")
                    ?.replace("\\n", "\n")
                    ?.replace("\\t", "\t")
                    ?.replace("\\\"", "\"")
                    ?.replace("\u0000", "\\")
                    ?: ""
                // A decision is made when the value is anything but PENDING, or on the last try
                // (attempt 5) even if it is still PENDING. Every branch then returns.
                if (value != "PENDING" || attempt >= 5) {
                    when {
                        value == "PENDING" -> {
                            methods.add(MethodAttempt("fetch", false, "таймаут"))
                        }

                        value.startsWith("ERROR:") -> {
                            // The text after the prefix is cut to 25 characters, e.g.
                            // "ERROR:TypeError: Failed to fetch" becomes "TypeError: Failed to
                            // fetc".
                            val err = value
                                .removePrefix("ERROR:")
                                .take(25)
                            methods.add(MethodAttempt("fetch", false, err))
                        }

                        value.startsWith("RESULT:") -> {
                            val jsonStr = value.removePrefix("RESULT:")
                            val diag = YandexWebViewRouter.parseRouteResponse(jsonStr)
                            finish(diag)
                            return
                        }

                        else -> {
                            methods.add(MethodAttempt("fetch", false, "неизвестный"))
                        }
                    }
                    return
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being stored
            // as a failed attempt.
            throw e
        } catch (e: Exception) {
            // Any other exception becomes one failed attempt: the first 15 characters of its
            // message, passed through ErrorLogger.prefixed with "wv:".
            methods.add(
                MethodAttempt(
                    "fetch",
                    false,
                    ErrorLogger.prefixed("wv:", e.message?.take(15))
                )
            )
        }
    }

    private fun finish(diag: WvRouteDiagnostic) {
        val result = diag.result
        if (result != null) {
            // For example, 12.34 km and 27.6 min format as "12.3км 28мин". The default locale is
            // used, so the decimal separator may be a comma.
            val timeStr = String.format("%.1fкм %.0fмин", result.distanceKm, result.durationInTrafficMin)
            route.methods.add(MethodAttempt("fetch", true, timeStr))
            YandexWebViewRouter.finishRequest(
                route, diag.copy(routePageVerified = true),
                "", true, true
            )
        } else {
            // A parsed reply with no result is only recorded, with its error cut to 25 characters;
            // the request is not finished here.
            route.methods.add(MethodAttempt("fetch", false, diag.errorMessage.take(25)))
        }
    }

    private suspend fun runJs(): Result<String?> {
        val host = YandexWebViewRouter.webViewHost
        // The expression reports PENDING until the page sets __routeFetchDone. After that it
        // reports the result, cut to 15000 characters, or the error, each behind its prefix.
        return host.evaluateScript(
            route.sessionId,
            "(window.__routeFetchDone ? (window.__routeFetchResult ? 'RESULT:' + window.__routeFetchResult.substring(0, 15000) : 'ERROR:' + window.__routeFetchError) : 'PENDING')"
        )
    }
}
