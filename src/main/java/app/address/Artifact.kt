package app.address

/**
 * Holds one file's name, source URL, expected SHA-256 and byte size.
 */
internal data class Artifact(
    val fileName: String,
    val url: String,
    val sha256: String,
    val size: Long,
)
