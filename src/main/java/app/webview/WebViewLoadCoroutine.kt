package app.webview

/**
 * Every failure path calls finish_request with stopSession = true and no result.
 */
private suspend fun page_load_coroutine(loadSession: PageLoadSession, sessionKey: String) {
    val r = YandexWebViewRouter
    val ctx = r.appContext ?: run {
        r.finish_request(
            loadSession,
            result = null,
            error = "webview_context_missing",
            expired = false,
            stopSession = true,
        )
        return
    }

    // A missing config sends an empty user-agent string.
    val loadResult = r.webViewHost.loadUrl(ctx, r.config?.desktopUa ?: "")
    // A successful load for a session that is no longer current falls to the else branch and
    // finishes with "webview_not_ready", since there is no exception.
    if (loadResult.isSuccess && r.isCurrent(loadSession)) {
        val loadDiag = loadResult.getOrThrow()
        loadSession.lastSeenAt = loadDiag.seenAt

        val queryResult = r.webViewHost.queryResult(loadSession.sessionId, sessionKey)
        if (queryResult.isSuccess) {
            val queryDiag = queryResult.getOrThrow()
            // A blank value keeps the one stored on the session.
            val isBlank = queryDiag.cookieHeader.isBlank()
            val error = if (isBlank) loadSession.lastMessage else queryDiag.cookieHeader
            loadSession.lastMessage = error
        } else {
            // A failed query also stops the session.
            r.finish_request(
                loadSession,
                result = null,
                error = queryResult.exceptionOrNull()?.message ?: "webview_load_failed",
                expired = false,
                stopSession = true,
            )
        }
    } else {
        r.finish_request(
            loadSession,
            result = null,
            error = loadResult.exceptionOrNull()?.message ?: "webview_not_ready",
            expired = false,
            stopSession = true,
        )
    }
}
