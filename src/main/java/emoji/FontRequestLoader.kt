package emoji

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.MetadataRepo
import java.util.concurrent.Executor

/**
 * Loads the emoji font that [request] names, on [executor], and tells [callback] the result.
 */
class FontRequestLoader(@JvmField val context: Context, private val request: FontRequest) {
    /** Told once the font's metadata is loaded, or that loading failed. */
    interface Callback {
        fun onLoaded(repo: MetadataRepo)
        fun onFailed(throwable: Throwable)
    }

    @JvmField val lock = Any()
    @JvmField var callback: Callback? = null
    @JvmField var executor: Executor? = null

    /** Fetches the font the request names; a failed fetch throws. */
    fun fetchFont(): FontsContractCompat.FontInfo {
        val result = FontsContractCompat.fetchFonts(context, null, request)
        check(result.statusCode == FontsContractCompat.FontFamilyResult.STATUS_OK) { "fetchFonts failed (${result.statusCode})" }
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    /** Drops the callback, so nothing more is told. */
    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
