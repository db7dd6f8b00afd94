package app.security

import java.security.MessageDigest

/** Key material for the config cache, bound to this install. */
object KeyCombiner {
    /**
     * The SHA-256 of both ids as 64 lowercase hex characters; ConfigCache takes its first 32 bytes
     * as the AES-256 key.
     */
    fun combine(androidId: String, deviceId: String): String =
        MessageDigest.getInstance("SHA-256").digest("$androidId:$deviceId".toByteArray())
            .joinToString("") { "%02x".format(it) }
}
