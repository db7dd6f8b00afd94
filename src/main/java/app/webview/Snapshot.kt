package app.webview

/**
 * The installed app as the backend sees it: package, signing certificate digest, installer, store
 * channel, and whether package or certificate differ from the released build.
 */
data class Snapshot(
    val packageName: String,
    val signingCertSha256: String,
    val installerPackage: String,
    val channel: String,
    val tampered: Boolean,
)
