package app.update

/**
 * A version the store offers: its code and name, the store's changelog, and whether the store allows
 * an immediate (full-screen) update to it.
 */
class UpdateInfo(val versionCode: Long, val version: String, val changelog: String, val immediateAllowed: Boolean)
