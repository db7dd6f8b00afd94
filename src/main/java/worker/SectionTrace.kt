package worker

import androidx.core.os.TraceCompat

/**
 * Opens a named trace section (closed with Trace.endSection).
 */
object SectionTrace {
    @JvmStatic
    fun begin(name: String) = TraceCompat.beginSection(name)
}
