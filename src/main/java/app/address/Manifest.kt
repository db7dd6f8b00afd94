package app.address

/**
 * The defaults give an empty manifest: a blank version and no packs.
 */
data class Manifest(val version: String = "", val packs: List<PackSpec> = emptyList())
