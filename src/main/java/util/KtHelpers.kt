package util

import android.content.Context
import android.net.Uri
import androidx.core.graphics.TypefaceCompatUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Helpers: a file mapped into memory, a coroutine launched with default context and start.
 */
object KtHelpers {
    /** Maps the file at [uri] into memory, or null when it cannot be opened. */
    @JvmStatic
    fun mapFile(context: Context, uri: Uri): ByteBuffer? = TypefaceCompatUtil.mmap(context, null, uri)

    /** Launches [block] in [scope]; a null [context] or [start] takes the default. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun launchIn(
        scope: CoroutineScope,
        context: CoroutineContext?,
        start: CoroutineStart?,
        block: suspend CoroutineScope.() -> Unit,
        defaults: Int,
    ): Job = scope.launch(context ?: EmptyCoroutineContext, start ?: CoroutineStart.DEFAULT, block)
}
