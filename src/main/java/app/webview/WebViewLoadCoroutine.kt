package app.webview

/**
 * Every failure path calls finishRequest with cancelWarmup = true and no result.
 */
internal suspend fun page_load_coroutine(loadSession: PageLoadSession, sessionKey: String) {
    val r = YandexWebViewRouter
    val ctx = r.appContext ?: run {
        r.finishRequest(
            loadSession,
            resumeResult = null,
            errorReason = "webview_context_missing",
            done = false,
            cancelWarmup = true,
        )
        return
    }

    // A missing config sends an empty user-agent string.
    val loadResult = r.webViewHost.ensureWebView(ctx, r.config?.desktopUa ?: "")
    // A successful load for a session that is no longer current falls to the else branch and
    // finishes with "webview_not_ready", since there is no exception.
    if (loadResult.isSuccess && r.isCurrent(loadSession)) {
        val loadDiag = loadResult.getOrThrow()
        loadSession.lastSeenAt = loadDiag.seenAt

        val queryResult = r.webViewHost.readCookies(loadSession.sessionId, sessionKey)
        if (queryResult.isSuccess) {
            val queryDiag = queryResult.getOrThrow()
            // A blank value keeps the one stored on the session.
            val isBlank = queryDiag.cookieHeader.isBlank()
            val error = if (isBlank) loadSession.cookies else queryDiag.cookieHeader
            loadSession.cookies = error
        } else {
            // A failed query also stops the session.
            r.finishRequest(
                loadSession,
                resumeResult = null,
                errorReason = queryResult.exceptionOrNull()?.message ?: "webview_load_failed",
                done = false,
                cancelWarmup = true,
            )
        }
    } else {
        r.finishRequest(
            loadSession,
            resumeResult = null,
            errorReason = loadResult.exceptionOrNull()?.message ?: "webview_not_ready",
            done = false,
            cancelWarmup = true,
        )
    }
}
