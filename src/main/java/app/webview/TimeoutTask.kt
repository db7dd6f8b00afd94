package app.webview

/**
 * The hard deadline of a route session: when it fires, the session ends with "timeout" whatever
 * its ways have found so far. [quick] marks a session that had a time budget.
 */
class TimeoutTask(private val session: PageLoadSession, private val quick: Boolean) : Runnable {
    override fun run() {
        if (session.finished.get()) return
        session.methods.add(MethodAttempt("deadline", false, if (quick) "бюджет исчерпан" else "таймаут"))
        YandexWebViewRouter.finishRequest(session, null, "timeout", done = true, resumeCaller = true)
    }
}
