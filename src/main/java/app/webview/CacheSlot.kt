package app.webview

/** One encrypted config entry: Base64 ciphertext, Base64 IV and the save time in milliseconds. */
data class CacheSlot(val data: String, val iv: String, val timestamp: Long)
