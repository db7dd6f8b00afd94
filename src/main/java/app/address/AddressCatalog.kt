/*
 * Keeps one read-only SQLite address catalog open in a shared field and replaces it when a JSON
 * manifest announces a newer version. applyManifest validates the manifest, resolves the download
 * URL and, if the version sorts after the installed one and no download is running, starts a
 * DownloadTask thread that calls downloadCatalog. That method fetches the file under a temporary
 * name, checks its size, SHA-256 and embedded version, then swaps it into place under the object's
 * lock and reopens it. The database and downloading fields are volatile because callers and the
 * download thread share them, and sameName and containsName compare names through
 * AddressNormalizer.
 */
package app.address

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

object AddressCatalog {
    private const val ASSET_NAME = "address-catalog.sqlite"

    private const val DOWNLOAD_TEMP_NAME = "address-catalog.sqlite.download"

    private const val PREVIOUS_NAME = "address-catalog.sqlite.previous"

    /**
     * Upper bound of 80 MiB, applied both to the manifest size and to the content length the
     * server declares.
     */
    private const val MAX_DOWNLOAD_BYTES = 80L * 1024L * 1024L

    @Volatile
    private var appContext: Context? = null

    @Volatile
    internal var database: SQLiteDatabase? = null

    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var downloading: Boolean = false

    /**
     * Blank, unparsable or rejected input returns quietly; the application context is stored first
     * so a later download can reach filesDir.
     */
    fun applyManifest(context: Context, raw: String) {
        if (raw.isBlank()) return
        appContext = context.applicationContext
        val json = try {
            JSONObject(raw)
        } catch (exception: Exception) {
            Log.w("AddressCatalog", "address_catalog_manifest_invalid", exception)
            return
        }
        val version = json.optString("version").trim()
        // relative_url is read only when the url key is missing entirely.
        val relativeUrl = json.optString("url", json.optString("relative_url")).trim()
        val checksum = json.optString("sha256").lowercase(Locale.ROOT).trim()
        val size = json.optLong("size", 0L)
        // A hex SHA-256 is exactly 64 characters, and size must fall in 1..MAX_DOWNLOAD_BYTES.
        if (version.isBlank() || relativeUrl.isBlank() || checksum.length != 64 || size
            <= 0L || size > MAX_DOWNLOAD_BYTES
        ) {
            Log.w("AddressCatalog", "address_catalog_manifest_rejected")
            return
        }
        // Absolute http(s) URLs are used as given; otherwise base_url and the path are joined with
        // exactly one slash, even if the base ends and the path starts with '/'. A blank base
        // aborts.
        val url = if (relativeUrl.startsWith("http://") || relativeUrl.startsWith("https://")) relativeUrl else {
            val baseUrl = json.optString("base_url").trim()
            val normalizedBase = baseUrl.trimEnd('/')
            if (normalizedBase.isBlank()) return
            "$normalizedBase/${relativeUrl.trimStart('/')}"
        }
        // Without an open catalog every non-empty version counts as newer.
        val installed = database?.let { readVersion(it) }
        // Versions are compared as strings, character by character, not as numbers; an equal or
        // older version, or a download already running, ends here.
        if (version.compareTo(installed ?: "") <= 0 || downloading) return
        downloading = true
        Thread(DownloadTask(url, version, checksum, size)).start()
    }

    /**
     * Copies the bundled asset to a sibling .tmp file and renames it over the target, so the
     * target name appears only after the copy completes; a failed rename deletes the temp file and
     * throws.
     */
    private fun copyAssetTo(context: Context, file: File) {
        val temporary = File(file.parentFile, "${file.name}.tmp")
        context.assets.open(ASSET_NAME).use { input ->
            FileOutputStream(temporary).use { output -> input.copyTo(output) }
        }
        if (!temporary.renameTo(file)) {
            temporary.delete()
            throw IllegalStateException("catalog_asset_rename_failed")
        }
    }

    /**
     * Closes any open handle before opening the file read-only, under the same lock
     * downloadCatalog holds during its swap.
     */
    private fun reopenDatabase(file: File) {
        synchronized(this) {
            database?.close()
            database = SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        }
    }

    /**
     * A missing row, a null value or any query error, such as a missing meta table, yields an
     * empty string.
     */
    private fun readVersion(database: SQLiteDatabase): String = try {
        database.rawQuery("SELECT value FROM meta WHERE key = 'version'", null)
            .use { cursor -> if (cursor.moveToFirst()) cursor.getString(0).orEmpty() else "" }
    } catch (exception: Exception) {
        ""
    }

    fun sameName(first: String, second: String): Boolean {
        val left = AddressNormalizer.normalize(first)
        val right = AddressNormalizer.normalize(second)
        // Two names that both normalize to blank give false, because the right side becomes null
        // and a String never equals null.
        return left == right.ifBlank { null }
    }

    fun containsName(text: String, word: String): Boolean {
        // Matches word only as a whole run bounded by whitespace or the ends of text, with regex
        // metacharacters escaped: "ул ленина" contains "ленина", but "ленинская" does not.
        val pattern = "(?:^|\\s)${Regex.escape(word)}(?:$|\\s)"
        return Regex(pattern).containsMatchIn(text)
    }

    /**
     * Runs on the DownloadTask thread; each failed check throws before the swap, leaving the
     * installed catalog in place. Returns without effect if applyManifest has not stored a
     * context.
     */
    fun downloadCatalog(url: String, version: String, sha256: String, size: Long) {
        val context = appContext ?: return
        val target = File(context.filesDir, ASSET_NAME)
        val download = File(context.filesDir, DOWNLOAD_TEMP_NAME)
        try {
            // Removes a leftover partial file from an earlier attempt.
            download.delete()
        } catch (ignored: Exception) {
        }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 20_000
            // Redirects are not followed, so a 3xx response fails the status check below.
            instanceFollowRedirects = false
        }
        connection.connect()
        val code = connection.responseCode
        // The message lambda runs only on failure, so the connection is disconnected before the
        // exception carries the status, e.g. "http_404".
        check(code in 200..299) { connection.disconnect(); "http_$code" }
        if (connection.contentLengthLong > MAX_DOWNLOAD_BYTES) { connection.disconnect(); throw IllegalStateException("catalog_too_large") }
        connection.inputStream.use { input -> FileOutputStream(download).use { output -> input.copyTo(output) } }
        // The saved byte count must equal the manifest size exactly.
        check(download.length() == size) { "catalog_size_mismatch" }
        val digest = MessageDigest.getInstance("SHA-256")
        // Hashes the saved file in 8 KiB chunks rather than loading it whole.
        download.inputStream().use { input ->
            val bytes = ByteArray(8192)
            while (true) {
                val read = input.read(bytes)
                if (read < 0) break
                digest.update(bytes, 0, read)
            }
        }
        // Two hex digits per byte give 64 characters, compared with the manifest value ignoring
        // case.
        val actual = digest.digest().joinToString("") { byte -> "%02x".format(byte) }
        if (!actual.equals(sha256, ignoreCase = true)) throw IllegalStateException("catalog_checksum_mismatch")
        // Opening the file as a database and reading its meta version confirms it is the catalog
        // the manifest announced.
        val downloaded = SQLiteDatabase.openDatabase(download.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
        val downloadedVersion = readVersion(downloaded)
        downloaded.close()
        check(downloadedVersion == version) { "catalog_version_mismatch" }
        // The open handle is closed before the files are renamed, and the lock keeps
        // reopenDatabase and this swap from interleaving.
        synchronized(this) {
            database?.close()
            database = null
            // The old catalog is kept aside so it can be restored if the swap fails.
            val previous = File(context.filesDir, PREVIOUS_NAME)
            if (target.exists()) target.renameTo(previous)
            if (!download.renameTo(target)) {
                if (previous.exists()) previous.renameTo(target)
                throw IllegalStateException("catalog_install_rename_failed")
            }
            // Once the new file is in place the backup is discarded; reopenDatabase re-enters the
            // same lock.
            previous.delete()
            reopenDatabase(target)
        }
    }

    /** Installs one catalog version off the caller's thread; a failure is logged, and the flag cleared either way. */
    private class DownloadTask(
        private val url: String,
        private val version: String,
        private val sha256: String,
        private val size: Long,
    ) : Runnable {
        override fun run() {
            try {
                downloadCatalog(url, version, sha256, size)
            } catch (exception: Exception) {
                Log.w("AddressCatalog", "address_catalog_download_failed", exception)
            } finally {
                downloading = false
            }
        }
    }
}
