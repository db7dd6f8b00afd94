@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_TYPEALIAS_EXPANDED_TYPE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")

package app.sync

/** kotlinx.coroutines' semaphore segment, which the segment references build. */
internal typealias SemaphoreSegment = kotlinx.coroutines.sync.SemaphoreSegment

/** Owns createSegment, the function the segment references name. */
object SemaphoreFunctions {
    /** A new semaphore segment after [prev], as kotlinx.coroutines' own createSegment makes it. */
    internal fun createSegment(id: Long, prev: SemaphoreSegment?): SemaphoreSegment = SemaphoreSegment(id, prev, 0)
}
