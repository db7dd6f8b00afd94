/*
 * Manages offline address packs: a JSON manifest of per-region geocoder databases is parsed, kept
 * in memory and optionally stored in app storage, then used to pick a pack from a settlement,
 * tariff city or departure coordinates. Picking a pack starts background installs of it and its
 * neighbours. Each install fetches the geocoder file with resume, checks its size and SHA-256,
 * swaps it in under the openDatabases lock, checks the schema and version, and trims the cache.
 * Read-only database connections are cached per pack id and shared between callers. Downloads and
 * opens do nothing until applyManifest has set appContext.
 */
package app.address

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import android.util.Log
import app.common.AppUtils
import app.pricing.SwitchRunnable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal object AddressPacks {
    /**
     * One downloadable file. downloadArtifact refuses it when url or sha256 is blank or size is
     * not positive, and size and sha256 are what the downloaded bytes must match.
     */
    data class Artifact(
        val fileName: String,
        val url: String,
        val sha256: String,
        val size: Long,
    )

    /**
     * bounds is read as [minLon, minLat, maxLon, maxLat] by findBestPack and bboxArea, and a list
     * of any other length means the pack is never chosen by location.
     */
    data class PackSpec(
        val packId: String,
        val version: String,
        val countryCode: String = "",
        val bounds: List<Double> = emptyList(),
        val settlementNames: List<String> = emptyList(),
        val tariffCities: List<String> = emptyList(),
        val ambiguousStreetFilter: BloomFilter? = null,
        val geocoder: Artifact? = null,
        val roadSegments: List<Artifact> = emptyList(),
        val neighborPackIds: List<String> = emptyList(),
        val osmUpdatedAt: String = "",
        val settlementCount: Int = 0,
        val streetCount: Int = 0,
        val houseCount: Int = 0,
    )

    /**
     * generatedAt is filled from the manifest's top-level "version" key, not from a timestamp
     * field.
     */
    data class Manifest(
        val generatedAt: String = "",
        val packs: List<PackSpec> = emptyList(),
    )

    /**
     * database is the shared connection held in openDatabases, so closing it would also close it
     * for every other caller holding the same pack.
     */
    data class OpenPack(
        val spec: PackSpec,
        val root: File,
        val database: SQLiteDatabase,
    )

    /**
     * Set on every applyManifest call, even when the JSON turns out blank or invalid.
     */
    @Volatile var appContext: Context? = null
    /**
     * Replaced as a whole on each successful parse, so readers see either the old pack list or the
     * new one, never a mix.
     */
    @Volatile private var manifest = Manifest()
    /**
     * Keyed by packId. Removals and replacements happen inside synchronized(openDatabases), so
     * openPack cannot create a connection to a file that is being swapped or deleted.
     */
    private val openDatabases = ConcurrentHashMap<String, SQLiteDatabase>()
    /**
     * startDownload's add doubles as the guard: it returns false while an id is already present,
     * which stops a second concurrent install of the same pack.
     */
    val pendingDownloads = ConcurrentHashMap.newKeySet<String>()
    val failedPacks = ConcurrentHashMap.newKeySet<String>()
    /**
     * 2 GiB, or 2,147,483,648 bytes, compared with the summed size of all pack directories after
     * each successful download.
     */
    private const val HARD_CACHE_LIMIT_BYTES = 2L * 1024L * 1024L * 1024L

    /**
     * Blank or unparseable JSON leaves the current manifest in place. When persisting, the raw
     * input text is written, not a re-serialised form.
     */
    fun applyManifest(context: Context, json: String, persist: Boolean) {
        appContext = context.applicationContext
        if (json.isBlank()) return
        val parsed = try {
            parseManifest(json)
        } catch (t: Exception) {
            Log.w("OfflineAddressPacks", "address_packs_manifest_parse_failed: ${t.message}")
            null
        }
        // parseManifest itself always returns a manifest, so null here only comes from the catch
        // above.
        if (parsed == null) {
            Log.w("OfflineAddressPacks", "address_packs_manifest_invalid")
            return
        }
        // Memory is updated before the write, so a failed write still leaves the new manifest
        // active for this process.
        manifest = parsed
        if (persist) {
            val directory = File(context.applicationContext.filesDir, "address-packs")
            directory.mkdirs()
            val file = File(directory, "manifest.json")
            // AtomicFile writes to a side file and swaps it in on finishWrite, so a crash
            // mid-write keeps the previous manifest.json; failWrite discards the side file.
            val atomicFile = AtomicFile(file)
            var out: FileOutputStream? = null
            try {
                out = atomicFile.startWrite()
                out.write(json.toByteArray(Charsets.UTF_8))
                atomicFile.finishWrite(out)
            } catch (t: Exception) {
                if (out != null) {
                    atomicFile.failWrite(out)
                }
                Log.w("OfflineAddressPacks", "address_packs_manifest_persist_failed: ${t.message}")
            }
        }
    }

    private fun parseManifest(json: String): Manifest? {
        val root = JSONObject(json)
        val baseUrl = root.optString("base_url", "").trimEnd('/')
        val array = root.optJSONArray("packs") ?: JSONArray()
        val items = ArrayList<PackSpec>()
        for (index in 0 until array.length()) {
            // Non-object entries, and entries without an id or version, are skipped without a log
            // line.
            val item = array.optJSONObject(index) ?: continue
            val packId = item.optString("id", "").trim()
            val version = item.optString("version", "").trim()
            if (packId.isBlank() || version.isBlank()) continue
            // Rejects ids such as "..", "a/b" or "a\b" that would resolve outside the
            // address-packs directory.
            if (!isPlainDirectoryName(packId)) {
                Log.w("OfflineAddressPacks", "address_pack_id_invalid")
                continue
            }
            val geocoder = parseArtifact(item.optJSONObject("geocoder"), baseUrl, "geocoder.sqlite")
            val segmentsJson = item.optJSONArray("road_segments")
            val segments = ArrayList<Artifact>()
            if (segmentsJson != null) {
                for (j in 0 until segmentsJson.length()) {
                    // The default name uses the array position, so a null entry at index 0 still
                    // leaves the next one named segment-1.rd5.
                    val segment = parseArtifact(segmentsJson.optJSONObject(j), baseUrl, "segment-$j.rd5")
                    if (segment != null) segments.add(segment)
                }
            }
            // Metadata fields (country_code / bounds / settlement_names / tariff_cities /
            // ambiguous_street_filter / neighbor_pack_ids / counts).
            val countryCode = item.optString("country_code", "").trim().uppercase()
            val boundsArray = item.optJSONArray("bounds")
            val bounds = ArrayList<Double>()
            if (boundsArray != null) {
                for (k in 0 until boundsArray.length()) {
                    // Non-numeric entries become NaN and are dropped, so later values shift
                    // forward; five entries with one bad value still yield a four-value bounds
                    // list.
                    val value = boundsArray.optDouble(k, Double.NaN)
                    if (value.isFinite()) bounds.add(value)
                }
            }
            val settlementNames = parseStringList(item.optJSONArray("settlement_names"))
            val tariffCities = parseStringList(item.optJSONArray("tariff_cities"))
            val filter = AppUtils.parseBloomFilter(item.optJSONObject("ambiguous_street_filter"))
            val neighborPackIds = parseStringList(item.optJSONArray("neighbor_pack_ids"))
            items.add(
                PackSpec(
                    packId = packId,
                    version = version,
                    countryCode = countryCode,
                    bounds = bounds,
                    settlementNames = settlementNames,
                    tariffCities = tariffCities,
                    ambiguousStreetFilter = filter,
                    geocoder = geocoder,
                    roadSegments = segments,
                    neighborPackIds = neighborPackIds,
                    osmUpdatedAt = item.optString("osm_updated_at", ""),
                    settlementCount = item.optInt("settlement_count", 0),
                    streetCount = item.optInt("street_count", 0),
                    houseCount = item.optInt("house_count", 0),
                )
            )
        }
        return Manifest(generatedAt = root.optString("version", ""), packs = items)
    }

    /**
     * Blank and whitespace-only entries are dropped; a missing array gives an empty list.
     */
    private fun parseStringList(array: JSONArray?): List<String> {
        if (array == null) return emptyList()
        val result = ArrayList<String>()
        for (i in 0 until array.length()) {
            val value = array.optString(i, "").trim()
            if (value.isNotEmpty()) result.add(value)
        }
        return result
    }

    // Finds the best-matching pack, scored by settlement and tariffCity; with no hit, the smallest
    // pack of the country whose bbox contains the departure point.
    fun findBestPack(
        settlement: String,
        tariffCity: String,
        countryCode: String,
        departureLat: Double?,
        departureLon: Double?,
    ): PackSpec? {
        // Settlement and tariff city pass through the same normalizer as the pack's names, so only
        // normalized forms are compared.
        val normalizedSettlement = AddressNormalizer.normalize(settlement)
        val normalizedTariff = AddressNormalizer.normalize(tariffCity)
        val normalizedCountry = countryCode.trim().uppercase()
        // Scores are 100 for a settlement match and 60 for a tariff match, 160 for both. A pack
        // matching only the settlement (100) beats one matching only the tariff (60). The sort is
        // stable, so ties keep manifest order. With a country given, packs whose countryCode is
        // blank are excluded here.
        val scored = manifest.packs
            .filter { normalizedCountry.isBlank() || it.countryCode == normalizedCountry }
            .map { pack ->
                var score = 0
                if (pack.settlementNames.any { AddressNormalizer.normalize(it) == normalizedSettlement }) score += 100
                if (pack.tariffCities.any { AddressNormalizer.normalize(it) == normalizedTariff }) score += 60
                pack to score
            }
            .filter { it.second > 0 }
            .sortedByDescending { it.second }
        scored.firstOrNull()?.let { return it.first }

        // The location fallback needs finite coordinates, and (0, 0) is treated as no position.
        if (departureLat == null || departureLon == null) return null
        if (!departureLat.isFinite() || !departureLon.isFinite()) return null
        if (departureLat == 0.0 && departureLon == 0.0) return null
        // Unlike the scoring pass, packs with a blank countryCode stay eligible here.
        return manifest.packs
            .filter { normalizedCountry.isBlank() || it.countryCode.isBlank() || it.countryCode == normalizedCountry }
            .filter { pack ->
                val b = pack.bounds
                if (b.size != 4) return@filter false
                // Edges are inclusive: with bounds [20.0, 50.0, 21.0, 51.0], lon 20.5 and lat 50.2
                // match, and lon 21.0 still matches.
                departureLon >= b[0] && departureLon <= b[2] && departureLat >= b[1] && departureLat <= b[3]
            }
            .minByOrNull { bboxArea(it.bounds) }
    }

    // Downloads the pack holding the departure point and prefetches its neighbours.
    fun ensurePackFor(
        settlementName: String,
        tariffCity: String,
        countryCode: String,
        departureLat: Double?,
        departureLon: Double?,
    ) {
        // Returns silently before applyManifest has supplied a context.
        appContext ?: return
        val match = findBestPack(
            settlement = settlementName,
            tariffCity = tariffCity,
            countryCode = countryCode,
            departureLat = departureLat,
            departureLon = departureLon,
        ) ?: return
        // The neighbours are prefetched even when the match is already installed.
        downloadPackAndNeighbors(match)
    }

    /**
     * Neighbour ids missing from the current manifest are skipped. startDownload itself skips
     * packs that are already installed or pending.
     */
    private fun downloadPackAndNeighbors(spec: PackSpec) {
        val context = appContext ?: return
        startDownload(context, spec)
        spec.neighborPackIds.forEach { neighborId ->
            val neighbor = manifest.packs.firstOrNull { it.packId == neighborId }
            if (neighbor != null) {
                startDownload(context, neighbor)
            }
        }
    }

    /**
     * Malformed bounds give MAX_VALUE so they lose every minimum. abs keeps reversed corners
     * positive, e.g. [0, 0, 2, 3] gives 6.
     */
    private fun bboxArea(bounds: List<Double>): Double {
        if (bounds.size != 4) return Double.MAX_VALUE
        val width = bounds[2] - bounds[0]
        val height = bounds[3] - bounds[1]
        return (width * height).let { kotlin.math.abs(it) }
    }

    fun startDownload(context: Context, spec: PackSpec) {
        // The install check runs first, so an installed pack is never marked pending.
        if (isPackInstalled(spec) || !pendingDownloads.add(spec.packId)) return
        // The worker is SwitchRunnable kind 4: the install, with failedPacks kept and the pending mark cleared.
        Thread(SwitchRunnable(4, context.applicationContext, spec), "S8-address-pack-${spec.packId.take(24)}").apply {
            isDaemon = true
            start()
        }
    }

    /**
     * Every failure is thrown as IllegalStateException. When the file on disk already matches size
     * and hash, no network call is made, but the schema and version checks and the disk cap still
     * run.
     */
    fun downloadArtifact(context: Context, spec: PackSpec) {
        val geocoder = spec.geocoder ?: throw IllegalStateException("geocoder_missing")
        val root = packDirectory(context, spec)
        root.mkdirs()
        val target = File(root, "geocoder.sqlite")
        // Refuses artifacts that could not be verified before any network traffic.
        if (geocoder.url.isBlank() || geocoder.sha256.isBlank() || geocoder.size <= 0L) {
            throw IllegalStateException("artifact_manifest_invalid:${geocoder.fileName}")
        }
        if (!target.isFile || target.length() != geocoder.size || !sha256Hex(target).equals(geocoder.sha256, ignoreCase = true)) {
            target.parentFile?.mkdirs()
            val part = File(root, "${target.name}.part")
            // A partial file longer than the expected size cannot be a prefix of it, so it is
            // removed and the download restarts at byte 0.
            if (part.length() > geocoder.size) part.delete()
            val resumeAt = part.length().coerceAtLeast(0L)
            val connection = (URL(geocoder.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 12_000
                readTimeout = 45_000
                instanceFollowRedirects = true
                // Requests the remainder, e.g. a 300-byte partial file sends "bytes=300-".
                if (resumeAt > 0L) setRequestProperty("Range", "bytes=$resumeAt-")
            }
            connection.connect()
            // Appending happens only on 206. A 200 means the server ignored the range and is
            // sending the whole file, so the stale partial file is deleted below and rewritten
            // from the start.
            val append = resumeAt > 0L && connection.responseCode == HttpURLConnection.HTTP_PARTIAL
            if (connection.responseCode !in 200..299) { connection.disconnect(); throw IllegalStateException("http_${connection.responseCode}") }
            // The cap is 900 MiB, or 943,718,400 bytes, applied to both the reported length and
            // the manifest size. An unknown length reports -1 and passes.
            if (connection.contentLengthLong > 900L * 1024L * 1024L || geocoder.size > 900L * 1024L * 1024L) {
                connection.disconnect()
                throw IllegalStateException("artifact_too_large:${geocoder.fileName}")
            }
            if (!append && resumeAt > 0L) {
                part.delete()
            }
            // Bytes stream in 8 KiB chunks into the .part file only, never into geocoder.sqlite.
            connection.inputStream.use { input ->
                FileOutputStream(part, append).use { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
            // Size and SHA-256 are both checked on the partial file before it may replace the
            // installed one. A full-size file with the wrong hash is dropped, so the next attempt
            // starts over instead of resuming past its end.
            if (part.length() != geocoder.size) throw IllegalStateException("artifact_size_mismatch:${geocoder.fileName}")
            if (!sha256Hex(part).equals(geocoder.sha256, ignoreCase = true)) {
                part.delete()
                throw IllegalStateException("artifact_checksum_mismatch:${geocoder.fileName}")
            }
            // The cached connection is closed before its file is moved. Holding the lock keeps
            // openPack from reopening the old file mid-swap.
            synchronized(openDatabases) {
                openDatabases.remove(spec.packId)?.close()
                val backup = File(root, "${target.name}.previous")
                if (backup.exists()) backup.delete()
                // The installed file is moved to .previous first. If the new file then fails to
                // take its place, the backup is moved back.
                if (target.exists() && !target.renameTo(backup)) {
                    throw IllegalStateException("artifact_backup_failed")
                }
                if (!part.renameTo(target)) {
                    if (backup.exists()) backup.renameTo(target)
                    throw IllegalStateException("artifact_replace_failed")
                }
                backup.delete()
            }
        }
        // Runs for freshly downloaded and already-present files alike. The meta table must report
        // schema_version "2".
        val database = SQLiteDatabase.openDatabase(target.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        try {
            database.rawQuery("SELECT value FROM meta WHERE key = 'schema_version'", null).use { cursor ->
                if (!cursor.moveToFirst() || cursor.getString(0) != "2") throw IllegalStateException("pack_schema_mismatch")
            }
            // parseManifest never produces a blank version, so this check always runs for packs
            // from the manifest.
            if (spec.version.isNotBlank()) {
                database.rawQuery("SELECT value FROM meta WHERE key = 'version'", null).use { cursor ->
                    if (!cursor.moveToFirst() || cursor.getString(0) != spec.version) throw IllegalStateException("pack_version_mismatch")
                }
            }
        } finally {
            // This connection is only for validation and is not added to openDatabases.
            database.close()
        }
        // The pack just installed is exempt from eviction.
        enforceDiskCap(context = context, newestPackId = spec.packId)
    }

    /**
     * Evicts the least recently modified directories first, and openPack refreshes that time on
     * each use. Example: 2.5 GiB in total with an oldest pack of 0.3 GiB leaves 2.2 GiB, still
     * over the limit, so the next oldest pack is removed too.
     */
    private fun enforceDiskCap(context: Context, newestPackId: String) {
        val root = File(context.filesDir, "address-packs")
        // Only directories count, so manifest.json next to them is never measured or deleted.
        val directories = root.listFiles()?.filter { it.isDirectory } ?: return
        var total = directories.sumOf(::directorySize)
        if (total <= HARD_CACHE_LIMIT_BYTES) return
        directories.filterNot { it.name == newestPackId }
            .sortedBy { it.lastModified() }
            .forEach { directory ->
                if (total <= HARD_CACHE_LIMIT_BYTES) return@forEach
                val size = directorySize(directory)
                synchronized(openDatabases) {
                    openDatabases.remove(directory.name)?.close()
                }
                directory.deleteRecursively()
                total -= size
            }
    }

    /**
     * Sums file sizes recursively. A directory whose listing fails counts as 0.
     */
    private fun directorySize(file: File): Long {
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf(::directorySize) ?: 0L
    }

    /**
     * Compares only presence and size with the manifest; the hash is not rechecked here. Returns
     * false without a context, for an invalid id or without a geocoder artifact.
     */
    fun isPackInstalled(spec: PackSpec): Boolean {
        val context = appContext ?: return false
        if (!isPlainDirectoryName(spec.packId)) return false
        val root = packDirectory(context, spec)
        val geocoder = spec.geocoder ?: return false
        val file = File(root, "geocoder.sqlite")
        return file.isFile && file.length() == geocoder.size
    }

    /**
     * Opens the installed pack's geocoder database, reusing a cached connection; a failed open is
     * recorded in failedPacks and gives null.
     */
    fun openPack(spec: PackSpec): OpenPack? {
        val context = appContext ?: return null
        if (!isPackInstalled(spec)) return null
        return try {
            // The lock-free lookup serves the cached case. The second lookup inside the lock stops
            // two threads from each opening a connection for the same pack.
            val database = openDatabases[spec.packId] ?: synchronized(openDatabases) {
                openDatabases[spec.packId]
                    ?: SQLiteDatabase.openDatabase(
                        File(packDirectory(context, spec), "geocoder.sqlite").absolutePath,
                        null,
                        SQLiteDatabase.OPEN_READONLY,
                    ).also { openDatabases[spec.packId] = it }
            }
            // Touching the directory marks recent use, which enforceDiskCap's oldest-first
            // eviction relies on.
            packDirectory(context, spec).let { if (it.exists()) it.setLastModified(System.currentTimeMillis()) }
            OpenPack(spec, packDirectory(context, spec), database)
        } catch (t: Exception) {
            // This method does not read failedPacks, so a later call tries to open the pack again.
            failedPacks.add(spec.packId)
            Log.w("OfflineAddressPacks", "address_pack_open_failed id=${spec.packId}: ${t.message}")
            null
        }
    }

    private fun packDirectory(context: Context, spec: PackSpec): File {
        // Every pack path is built here, so a malformed id throws instead of resolving outside
        // address-packs.
        if (!isPlainDirectoryName(spec.packId)) throw IllegalStateException("pack_id_invalid")
        return File(File(context.filesDir, "address-packs"), spec.packId)
    }

    /**
     * Accepts ids such as "ru-msk"; rejects empty, ".", ".." and any name containing a slash,
     * backslash or NUL.
     */
    private fun isPlainDirectoryName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." &&
            name.none { it == '/' || it == '\\' || it == '\u0000' }

    /**
     * URL precedence is an explicit "url", then an absolute relative_url, then base_url joined
     * with relative_url. Otherwise the URL is blank and downloadArtifact refuses it.
     */
    private fun parseArtifact(obj: JSONObject?, baseUrl: String, defaultName: String): Artifact? {
        if (obj == null) return null
        val relative = obj.optString("relative_url", "")
        val url = obj.optString("url", "").ifBlank {
            if (relative.startsWith("http://") || relative.startsWith("https://")) relative
            else if (baseUrl.isBlank() || relative.isBlank()) ""
            else "$baseUrl/${relative.trimStart('/')}"
        }
        // Only the last path segment is kept. In this object fileName appears only in error
        // messages; the geocoder is always stored as geocoder.sqlite.
        val name = obj.optString("file", defaultName).substringAfterLast('/').ifBlank { defaultName }
        return Artifact(
            fileName = name,
            url = url,
            sha256 = obj.optString("sha256", ""),
            size = obj.optLong("size", 0L),
        )
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // Each digest byte becomes two lowercase hex digits, 64 characters in all; callers compare
        // ignoring case.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

}
