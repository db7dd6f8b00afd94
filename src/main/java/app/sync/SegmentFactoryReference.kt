/*
 * Builds a SemaphoreSegment from an id and the previous segment, packaged as a function reference
 * object with createSegment's name and signature. The suppressions at the top of the file allow
 * access to library-internal types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_INTERFACE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE", "INCONSISTENT_TYPE_PARAMETER_VALUES")

package app.sync

import kotlin.jvm.internal.FunctionReferenceImpl

class SegmentFactoryReference(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags),
    Function2<Long?, SemaphoreSegment?, SemaphoreSegment?> {

    override fun invoke(id: Long?, prevSegment: SemaphoreSegment?): SemaphoreSegment {
        // A null id makes this cast throw, so callers must always pass a value.
        val id = id as Long
        return SemaphoreSegment(id, prevSegment, 0)
    }

    companion object {
        /**
         * Single shared instance, pointing at createSegment on SemaphoreFunctions.
         */
        @JvmField
        val CREATE_SEGMENT = SegmentFactoryReference(
            2,
            SemaphoreFunctions::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1
        )
    }
}
