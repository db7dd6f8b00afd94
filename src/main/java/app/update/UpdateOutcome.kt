package app.update

/** Told the result of an update check. */
fun interface UpdateOutcome {
    fun invoke(result: UpdateCheckResult)
}
