/*
 * Readies the web view for a page load session in a fixed order: app context first, then
 * ensureWebView with the configured desktop user agent (empty when there is no config), then the
 * cookies for routeUrl. A load that fails, or that succeeds after the session stopped being
 * current, ends with the load's error message or with webview_not_ready.
 */
package app.webview

/**
 * Every failure path calls finishRequest with resumeCaller = true and no result.
 */
internal suspend fun prepareWebView(loadSession: PageLoadSession, routeUrl: String) {
    val router = YandexWebViewRouter
    val ctx = router.appContext ?: run {
        router.finishRequest(
            loadSession,
            resumeResult = null,
            errorReason = "webview_context_missing",
            done = false,
            resumeCaller = true,
        )
        return
    }

    val loadResult = router.webViewHost.ensureWebView(ctx, router.config?.desktopUa ?: "")
    if (loadResult.isSuccess && router.isCurrent(loadSession)) {
        val loadDiag = loadResult.getOrThrow()
        loadSession.lastSeenAt = loadDiag.seenAt

        val cookies = router.webViewHost.readCookies(loadSession.sessionId, routeUrl)
        if (cookies.isSuccess) {
            val cookieHeader = cookies.getOrThrow().cookieHeader
            // A blank value keeps the one stored on the session.
            loadSession.cookies = if (cookieHeader.isBlank()) loadSession.cookies else cookieHeader
        } else {
            // A failed cookie read ends the request with its message, or with webview_load_failed
            // when it carries none.
            router.finishRequest(
                loadSession,
                resumeResult = null,
                errorReason = cookies.exceptionOrNull()?.message ?: "webview_load_failed",
                done = false,
                resumeCaller = true,
            )
        }
    } else {
        router.finishRequest(
            loadSession,
            resumeResult = null,
            errorReason = loadResult.exceptionOrNull()?.message ?: "webview_not_ready",
            done = false,
            resumeCaller = true,
        )
    }
}
