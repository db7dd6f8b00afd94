/*
 * Keeps the last accepted remote config on the device, encrypted, and restores it at start-up.
 * saveConfig validates a config, turns it into JSON with toJson, encrypts it with the key from
 * deriveKey and writes it to the active file, after first copying the previous readable active
 * entry to the backup slot; SharedPreferences is written only when the file write fails.
 * loadConfig tries the file active, file backup, prefs active and prefs backup slots in that
 * order, and when none decrypts and validates it parses the bundled bootstrap asset and saves it.
 * Every restored entry passes prepareConfig, which may fill a blank runtime script from the
 * bundled asset. The companion's source and loadedAt record the outcome for later calls such as
 * getCacheAge.
 */
package app.webview

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import android.util.AtomicFile
import android.util.Base64
import android.util.Log
import app.address.AddressCatalog
import app.address.AddressPacks
import app.logging.ErrorLogger
import app.pricing.CityRegistry
import app.security.KeyCombiner
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local config cache with two backends:
 *
 * 1. Primary: noBackupFilesDir/s8-config-cache/{active,backup}.json, written through AtomicFile.
 *
 * 2. Secondary: SharedPreferences "s8_config_cache". Read as a last resort and written
 *    only if the file write fails. After a successful file write SP is untouched.
 *
 * Entries are AES/CBC encrypted with a key derived from ANDROID_ID and the device id.
 */
class ConfigCache : Callback {

    /**
     * State here is process-wide: source and loadedAt are overwritten by each successful save or
     * load, and runtimeFallback caches the bundled asset text for every caller.
     */
    companion object {
        /** Last runtime source: none/active/file_active/file_backup/prefs_active/prefs_backup/bundled_bootstrap. */
        @Volatile
        var source: String = "none"

        /** Timestamp of the currently loaded config entry. */
        @Volatile
        var loadedAt: Long = 0L

        /** Bundled runtime parser, loaded once; empty if the asset could not be read. */
        @Volatile
        var runtimeFallback: String? = null

        /**
         * Shared instance behind the static loadConfig, loadCached and getCacheAge wrappers, which
         * run the same instance code.
         */
        val instance = ConfigCache()

        /** Where the current config came from; the same value as [source]. */
        val configSource: String get() = source

        fun loadConfig(context: Context): ConfigResult? = instance.loadConfig(context)

        /** The cached config (or the bundled bootstrap) for a start-up screen. */
        fun loadCached(context: Context): ConfigResult? = instance.loadConfig(context)

        fun getCacheAge(context: Context): Long = instance.getCacheAge(context)

        /** The config from the backend, or the cache when the fetch fails; blocks. */
        fun fetchFromServer(context: Context): ConfigResult? = S8Api.fetchConfig(context)

        // Instance used to load the bundled runtime parser
        val runtimeLoader = ConfigCache()

        /**
         * Returns how many milliseconds have passed since timestamp. A non-positive timestamp
         * means nothing was recorded and yields Long.MAX_VALUE, and a timestamp in the future is
         * clamped to 0; for example now = 10_000 and timestamp = 4_000 give 6_000.
         */
        fun elapsedSince(timestamp: Long): Long {
            val now = System.currentTimeMillis()
            val target = timestamp.takeIf { it > 0L } ?: return Long.MAX_VALUE
            return (now - target).coerceAtLeast(0L)
        }

        /**
         * Returns false without touching storage when validate rejects the config, and also when
         * any later step throws, such as an encryption or JSON error.
         */
        fun saveConfig(context: Context, config: ConfigResult): Boolean {
            val rejection = validate(config)
            if (rejection != null) {
                Log.e("ConfigCache", "Config rejected: $rejection version=${config.configVersion}")
                return false
            }
            return try {
                val json = toJson(config)
                // The previous active entry is kept only if it still decrypts and validates, so an
                // unreadable entry never overwrites a good backup.
                val activeBeforeSave = readCacheFile(context, backup = false)
                    ?.takeIf { decryptEntry(context, it) != null }
                // The prefs active slot is consulted only when the file active slot is missing or
                // unreadable.
                val activeBeforeSaveFromPrefs = if (activeBeforeSave == null) {
                    val prefs = context.getSharedPreferences("s8_config_cache", Context.MODE_PRIVATE)
                    readFromPrefs(prefs, backup = false)?.takeIf { decryptEntry(context, it) != null }
                } else null
                val previousValid = activeBeforeSave ?: activeBeforeSaveFromPrefs
                // Each save gets a fresh IV and the current time as its timestamp.
                val activeSlot = encryptEntry(context, json, System.currentTimeMillis())
                // Rotation happens before the active write, so the old entry already sits in
                // backup.json when active.json is replaced; the result of this backup write is
                // ignored.
                if (previousValid != null) writeCacheFile(context, previousValid, backup = true)
                val fileOk = writeCacheFile(context, activeSlot, backup = false)
                // The prefs write is tried only after the file write fails, and it rotates
                // previousValid into the prefs backup keys in the same commit.
                if (!fileOk && !writePrefs(context, activeSlot, previousValid)) {
                    // Both backends failed; nothing was persisted.
                    Log.e("ConfigCache", "Cache save failed: atomic file and SharedPreferences fallback both failed")
                    return false
                }
                // Only a persisted save updates the shared state; the bootstrap path in loadConfig
                // overwrites both values right after this returns.
                source = "active"
                loadedAt = activeSlot.timestamp
                return true
            } catch (e: Exception) {
                ErrorLogger.logError("Cache save error: ", e.message, "ConfigCache")
                return false
            }
        }

        /**
         * validate also requires the runtime script, while validationError checks everything else,
         * so prepareConfig can accept a blank script before filling it.
         */
        fun validate(config: ConfigResult): String? {
            if (config.jsSsrCode.isBlank()) return "runtime_js_blank"
            return validationError(config)
        }

        /**
         * Returns the first failing check as a short code, or null when the config passes. Blank
         * checks run before shape checks and shape checks before full parsing, so a blank city
         * registry reports city_registry_blank rather than a shape or parse error.
         */
        fun validationError(config: ConfigResult): String? {
            if (config.configVersion.isBlank()) return "config_version_blank"
            if (config.baseUrl.isBlank()) return "base_url_blank"
            if (config.routePatterns.isBlank()) return "route_patterns_blank"
            if (config.yandexDomains.isBlank()) return "yandex_domains_blank"
            // Regexes are checked in this order and the first failure is returned. Each is stored as
            // the config writes it and normalized, as the router does, before compiling.
            for ((name, raw) in listOf(
                "distance_regex" to config.distanceRegex,
                "duration_traffic_regex" to config.durationTrafficRegex,
                "duration_regex" to config.durationRegex,
                "point_coord_regex" to config.pointCoordRegex,
            )) {
                // A blank pattern is reported before compilation is tried.
                if (raw.isBlank()) return "${name}_blank"
                try {
                    // Only compilation matters here; the compiled Regex is discarded, and any
                    // exception, such as a PatternSyntaxException, becomes the _invalid code.
                    normalizeRegex(raw).toRegex()
                } catch (e: Exception) {
                    return "${name}_invalid"
                }
            }
            if (config.cityRegistry.isBlank()) return "city_registry_blank"
            if (config.tariffs.isBlank()) return "tariffs_blank"
            if (config.pricingPolicy.isBlank()) return "pricing_policy_blank"
            // Quick shape checks after trimming whitespace: the registry must look like a JSON
            // array, tariffs and policy like JSON objects.
            if (!config.cityRegistry.trim().startsWith("[")) return "city_registry_shape"
            if (!config.tariffs.trim().startsWith("{")) return "tariffs_shape"
            if (!config.pricingPolicy.trim().startsWith("{")) return "pricing_policy_shape"
            // Full parsing catches malformed JSON whose first character already passed the shape
            // check; the exception class name is appended, for example json_invalid:JSONException.
            return try {
                JSONArray(config.cityRegistry)
                JSONObject(config.tariffs)
                JSONObject(config.pricingPolicy)
                null
            } catch (e: Exception) {
                "json_invalid:${e.javaClass.simpleName}"
            }
        }

        /**
         * Trims, then collapses each doubled backslash to one, so the text \\d+ with two
         * backslashes becomes \d+; a single backslash is left alone.
         */
        fun normalizeRegex(raw: String): String = raw
            .trim()
            .replace("\\\\", "\\")

        /**
         * Missing keys become empty strings, which validation then rejects, except the intercity
         * fields and features, which get fixed defaults. The JSONObject constructor throws on
         * malformed text, so every shown caller wraps this call in a try.
         */
        fun parseConfig(json: String): ConfigResult {
            val obj = JSONObject(json)
            return ConfigResult(
                configVersion = obj.optString("config_version", ""),
                jsSsrCode = obj.optString("js_ssr_code", ""),
                baseUrl = obj.optString("base_url", ""),
                routePatterns = obj.optString("route_patterns", ""),
                blockExtensions = obj.optString("block_extensions", ""),
                distanceRegex = obj.optString("distance_regex", ""),
                durationTrafficRegex = obj.optString("duration_traffic_regex", ""),
                durationRegex = obj.optString("duration_regex", ""),
                pointCoordRegex = obj.optString("point_coord_regex", ""),
                desktopUa = obj.optString("desktop_ua", ""),
                yandexDomains = obj.optString("yandex_domains", ""),
                intercityKCurve = obj.optString(
                    "intercity_k_curve",
                    "30:0.38,55:0.39,80:0.50,120:0.62,160:0.72,220:0.80,350:0.86,500:0.90",
                ),
                intercitySurcharge = obj.optString("intercity_surcharge", "0"),
                intercityDistanceFactor = obj.optString("intercity_distance_factor", "1.5"),
                localSettlementGroups = obj.optString("local_settlement_groups", ""),
                cityRegistry = obj.optString("city_registry", ""),
                tariffs = obj.optString("tariffs", ""),
                pricingPolicy = obj.optString("pricing_policy", ""),
                addressCatalogManifest = obj.optString("address_catalog_manifest", ""),
                addressPacksManifest = obj.optString("address_packs_manifest", ""),
                featuresJson = obj.optString("features", "{}"),
            )
        }

        /**
         * Writes the same keys parseConfig reads, so a saved entry round-trips; a field added to
         * one must be added to the other. features is stored as a string value.
         */
        fun toJson(config: ConfigResult): String = JSONObject().apply {
            put("config_version", config.configVersion)
            put("js_ssr_code", config.jsSsrCode)
            put("base_url", config.baseUrl)
            put("route_patterns", config.routePatterns)
            put("block_extensions", config.blockExtensions)
            put("distance_regex", config.distanceRegex)
            put("duration_traffic_regex", config.durationTrafficRegex)
            put("duration_regex", config.durationRegex)
            put("point_coord_regex", config.pointCoordRegex)
            put("desktop_ua", config.desktopUa)
            put("yandex_domains", config.yandexDomains)
            put("intercity_k_curve", config.intercityKCurve)
            put("intercity_surcharge", config.intercitySurcharge)
            put("intercity_distance_factor", config.intercityDistanceFactor)
            put("local_settlement_groups", config.localSettlementGroups)
            put("city_registry", config.cityRegistry)
            put("tariffs", config.tariffs)
            put("pricing_policy", config.pricingPolicy)
            put("address_catalog_manifest", config.addressCatalogManifest)
            put("address_packs_manifest", config.addressPacksManifest)
            put("features", config.featuresJson)
        }.toString()

        /** Derives the AES key from ANDROID_ID combined with the device id. */
        fun deriveKey(context: Context): SecretKeySpec {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "s8_default_key"
            // Because the key depends on both ids, an entry written under other ids fails to
            // decrypt or parse and decryptEntry treats it as unreadable.
            val deviceId = S8Api.getDeviceId(context)
            val raw = KeyCombiner.combine(androidId, deviceId)
            val rawBytes = raw.toByteArray()
            // Pad or truncate to 32 bytes (256-bit AES key)
            val keyBytes = ByteArray(32)
            // Copies at most 32 bytes: longer input is cut, shorter input leaves the remaining
            // bytes zero; for example 20 bytes of raw text fill positions 0 to 19 and leave 20 to
            // 31 at zero.
            System.arraycopy(rawBytes, 0, keyBytes, 0, minOf(rawBytes.size, 32))
            return SecretKeySpec(keyBytes, "AES")
        }

        /**
         * Returns null for any failure, whether Base64, decryption, JSON parsing or validation, so
         * callers treat a bad slot as absent and move on to the next one.
         */
        fun decryptEntry(context: Context, entry: CacheSlot): ConfigResult? {
            return try {
                val encryptedJson = Base64.decode(entry.data, Base64.NO_WRAP)
                val iv = Base64.decode(entry.iv, Base64.NO_WRAP)
                val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                val key = deriveKey(context)
                cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(iv))
                val json = String(cipher.doFinal(encryptedJson))
                val parsed = parseConfig(json)
                // Called on each decrypt, but the asset is read only once per process thanks to
                // the runtimeFallback cache.
                val runtime = runtimeLoader.loadFallbackRuntime(context)
                // prepareConfig returns null when the decrypted config fails validation, which
                // makes this slot count as unreadable too.
                prepareConfig(parsed, runtime)?.also {
                    if (parsed.jsSsrCode.isBlank()) {
                        Log.w("ConfigCache", "Restored legacy config cache with bundled Y2 compatibility parser")
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.logError("Cache slot decode error: ", e.message, "ConfigCache")
                null
            }
        }

        @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
        fun encryptEntry(context: Context, json: String, ts: Long): CacheSlot {
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            val key = deriveKey(context)
            // No IV is passed, so the cipher generates one; it is read back from cipher.iv and
            // stored with the entry because decryptEntry needs it.
            cipher.init(Cipher.ENCRYPT_MODE, key)
            // Kotlin's toByteArray and String(bytes) both use UTF-8, so encoding here and decoding
            // in decryptEntry match.
            val encrypted = cipher.doFinal(json.toByteArray())
            return CacheSlot(
                data = Base64.encodeToString(encrypted, Base64.NO_WRAP),
                iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
                timestamp = ts,
            )
        }

        // --- File backend (baseDir = noBackupFilesDir/s8-config-cache) --------

        /** Read helpers do not delete cache files. */
        fun readCacheFile(context: Context, backup: Boolean): CacheSlot? = try {
            val baseDir = File(context.noBackupFilesDir, "s8-config-cache").also { it.mkdirs() }
            val file = File(baseDir, if (backup) "backup.json" else "active.json")
            // A missing file is a normal empty slot and returns null without logging.
            if (!file.isFile) null
            else {
                // AtomicFile.readFully reads the committed content, restoring its own backup copy
                // first if an earlier write was interrupted.
                val json = JSONObject(String(AtomicFile(file).readFully()))
                val data = json.optString("data", "")
                val iv = json.optString("iv", "")
                val ts = json.optLong("timestamp", 0L)
                // An entry missing its data or IV, or with a non-positive timestamp, is treated as
                // absent.
                if (data.isBlank() || iv.isBlank() || ts <= 0L) null
                else CacheSlot(data, iv, ts)
            }
        } catch (e: Exception) {
            Log.e("ConfigCache", "Cache file read error (${if (backup) "backup" else "active"}): ${e.message}")
            null
        }

        fun writeCacheFile(context: Context, slot: CacheSlot, backup: Boolean): Boolean {
            val baseDir = File(context.noBackupFilesDir, "s8-config-cache").also { it.mkdirs() }
            val atomicFile = AtomicFile(File(baseDir, if (backup) "backup.json" else "active.json"))
            // Held outside the try so the catch rolls back only when startWrite has already
            // returned a stream.
            var stream: FileOutputStream? = null
            return try {
                val json = JSONObject().apply {
                    put("data", slot.data)
                    put("iv", slot.iv)
                    put("timestamp", slot.timestamp)
                }.toString()
                val bytes = json.toByteArray()
                val output = atomicFile.startWrite()
                stream = output
                output.write(bytes)
                // finishWrite syncs and commits the new content; until then the previous file
                // stays readable.
                atomicFile.finishWrite(output)
                true
            } catch (e: Exception) {
                // failWrite discards the partial write, leaving the earlier file content in place.
                stream?.let { atomicFile.failWrite(it) }
                Log.e("ConfigCache", "Cache file write error (${if (backup) "backup" else "active"}): ${e.message}")
                false
            }
        }

        // --- SharedPreferences backend ----------------------------------------

        fun readFromPrefs(prefs: SharedPreferences, backup: Boolean): CacheSlot? {
            val dataKey = if (backup) "config_backup_data" else "config_data"
            val ivKey = if (backup) "config_backup_iv" else "config_iv"
            val tsKey = if (backup) "config_backup_ts" else "config_ts"
            // All three keys must be present and the timestamp positive, otherwise the slot is
            // absent; unlike the file reader, blank strings are not rejected here.
            val data = prefs.getString(dataKey, null) ?: return null
            val iv = prefs.getString(ivKey, null) ?: return null
            val ts = prefs.getLong(tsKey, 0L)
            if (ts <= 0L) return null
            return CacheSlot(data, iv, ts)
        }

        /** Writes active slot and (optionally) rotates the previous active slot to backup.
         *  Use commit() so the caller can detect failure. */
        fun writePrefs(
            context: Context,
            active: CacheSlot,
            previousActive: CacheSlot?,
        ): Boolean {
            // Backup and active keys go into one editor, so a single commit writes both or
            // neither.
            val editor = context.getSharedPreferences("s8_config_cache", Context.MODE_PRIVATE).edit()
            if (previousActive != null) {
                editor.putString("config_backup_data", previousActive.data)
                    .putString("config_backup_iv", previousActive.iv)
                    .putLong("config_backup_ts", previousActive.timestamp)
            }
            // commit blocks and returns whether the write reached storage, which saveConfig uses
            // to decide success.
            return editor
                .putString("config_data", active.data)
                .putString("config_iv", active.iv)
                .putLong("config_ts", active.timestamp)
                .commit()
        }

        /**
         * Two passes: validationError ignores the runtime script, then a blank script is replaced
         * by the trimmed bundled runtime and validate checks the result. If the bundled runtime is
         * empty too, validate reports runtime_js_blank and null is returned.
         */
        fun prepareConfig(parsed: ConfigResult, fallbackRuntime: String): ConfigResult? {
            if (validationError(parsed) != null) return null
            val normalized = if (parsed.jsSsrCode.isBlank()) {
                parsed.copy(jsSsrCode = fallbackRuntime.trim())
            } else parsed
            if (validate(normalized) != null) return null
            return normalized
        }
    }

    /**
     * Double-checked load: the volatile read skips locking once a value exists, and the second
     * read under the lock keeps two threads from reading the asset twice. A failed read is cached
     * as an empty string, so the asset is not retried in this process; the shown callers all go
     * through runtimeLoader.
     */
    fun loadFallbackRuntime(context: Context): String {
        runtimeFallback?.let { return it }
        synchronized(this) {
            runtimeFallback?.let { return it }
            val loaded = runCatching {
                context.applicationContext.assets.open("y2_runtime_fallback.js")
                    .bufferedReader()
                    .use { it.readText() }
                    .trim()
            }
            loaded.exceptionOrNull()?.let {
                Log.e("RuntimeY2Fallback", "Cannot load bundled Y2 compatibility parser: ${it.message}")
            }
            val runtime = loaded.getOrDefault("")
            runtimeFallback = runtime
            return runtime
        }
    }

    /** Milliseconds since the current config was cached. */
    fun getCacheAge(context: Context): Long {
        val prefs = context.getSharedPreferences("s8_config_cache", Context.MODE_PRIVATE)
        // Prefers the timestamp of the config loaded in this process, then the first positive one
        // among file active, file backup, prefs active and prefs backup. These slots are not
        // decrypted, so the age may belong to an unreadable entry; with nothing stored the result
        // is Long.MAX_VALUE.
        val timestamp = loadedAt.takeIf { it > 0L }
            ?: readCacheFile(context, backup = false)?.timestamp?.takeIf { it > 0L }
            ?: readCacheFile(context, backup = true)?.timestamp?.takeIf { it > 0L }
            ?: prefs.getLong("config_ts", 0L).takeIf { it > 0L }
            ?: prefs.getLong("config_backup_ts", 0L)
        return elapsedSince(timestamp)
    }

    /**
     * Every slot is decrypted and validated before one is chosen, even when an earlier one already
     * succeeded; each Triple carries the config, its raw slot and the origin label.
     */
    fun loadConfig(context: Context): ConfigResult? {
        val prefs = context.getSharedPreferences("s8_config_cache", Context.MODE_PRIVATE)
        // File first — primary backend.
        val activeFile = readCacheFile(context, backup = false)
        val activeFileConfig = activeFile?.let { entry -> decryptEntry(context, entry)?.let { Triple(it, entry, "file_active") } }
        val backupFile = readCacheFile(context, backup = true)
        val backupFileConfig = backupFile?.let { entry -> decryptEntry(context, entry)?.let { Triple(it, entry, "file_backup") } }

        // SharedPreferences second.
        val activePrefs = readFromPrefs(prefs, backup = false)
        val activePrefsConfig = activePrefs?.let { entry -> decryptEntry(context, entry)?.let { Triple(it, entry, "prefs_active") } }
        val backupPrefs = readFromPrefs(prefs, backup = true)
        val backupPrefsConfig = backupPrefs?.let { entry -> decryptEntry(context, entry)?.let { Triple(it, entry, "prefs_backup") } }

        // Active before backup, file before prefs.
        val cached = activeFileConfig ?: backupFileConfig ?: activePrefsConfig ?: backupPrefsConfig
        // Reaching here means no slot survived decryption and validation.
        if (cached == null) {
            // Last resort: bundled config shipped in assets.
            val bundled = try {
                context.applicationContext.assets.open("bootstrap_config.json").bufferedReader().use { it.readText() }
            } catch (e: Exception) {
                // A missing or unreadable asset clears the shared state, so getCacheAge falls back
                // to the stored timestamps.
                source = "none"
                loadedAt = 0L
                ErrorLogger.logError("Bundled config read error: ", e.message, "ConfigCache")
                return null
            }
            val runtime = runtimeLoader.loadFallbackRuntime(context)
            // Parse errors and validation failures both end as null here.
            val result = try {
                prepareConfig(parseConfig(bundled), runtime)
            } catch (e: Exception) {
                null
            }
            if (result == null) {
                source = "none"
                loadedAt = 0L
                Log.e("ConfigCache", "Bundled config rejected")
                return null
            }
            // The bootstrap config goes through the normal save path, so the next start can read
            // it from the file slot; a failed save is only logged.
            val saved = saveConfig(context, result)
            // Set after saveConfig, which would otherwise leave source as active and loadedAt as
            // the slot timestamp.
            source = "bundled_bootstrap"
            loadedAt = System.currentTimeMillis()
            // The same three consumers receive the config as on the cached path below, with
            // persist = false passed to AddressPacks in both.
            CityRegistry.parseCities(result.cityRegistry)
            AddressCatalog.applyManifest(context, result.addressCatalogManifest)
            AddressPacks.applyManifest(context.applicationContext, result.addressPacksManifest, persist = false)
            Log.w("ConfigCache", "Config restored from bundled bootstrap version=${result.configVersion} persisted=$saved")
            return result
        }

        val (config, slot, origin) = cached
        source = origin
        // The age is measured from when the entry was saved, not from this load.
        loadedAt = slot.timestamp
        if (origin.endsWith("backup")) Log.w("ConfigCache", "Active config is unreadable; using previous good snapshot")
        // If we fell back to SP, migrate the entry forward
        // so the next cold start reads from the file backend.
        if (origin.startsWith("prefs")) {
            // Only the active file slot is written, even when the origin was the prefs backup; the
            // result is ignored and the prefs entries stay as they are.
            writeCacheFile(context, slot, backup = false)
        }
        CityRegistry.parseCities(config.cityRegistry)
        AddressCatalog.applyManifest(context, config.addressCatalogManifest)
        AddressPacks.applyManifest(context.applicationContext, config.addressPacksManifest, persist = false)
        return config
    }

    override fun onFailure(call: Call, e: IOException) {}

    override fun onResponse(call: Call, response: Response) {
        // use closes the response after the body is read; the bytes are not kept.
        response.use {
            it.body?.bytes()
        }
    }
}
