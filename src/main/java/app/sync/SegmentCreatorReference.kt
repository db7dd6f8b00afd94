/*
 * Wraps SemaphoreSegment construction in a two-argument function reference object that carries
 * createSegment's name and signature metadata. The suppressions at the top of the file let this
 * code reach library-internal types.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_INTERFACE", "EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE", "INCONSISTENT_TYPE_PARAMETER_VALUES")

package app.sync

import kotlin.jvm.internal.FunctionReferenceImpl

class SegmentCreatorReference(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int
) : FunctionReferenceImpl(arity, owner, name, signature, flags),
    Function2<Long?, SemaphoreSegment?, SemaphoreSegment?> {

    override fun invoke(idx: Long?, prev: SemaphoreSegment?): SemaphoreSegment {
        // Casting to Long throws when the index is null, so callers must always supply an index.
        val idx = idx as Long
        return SemaphoreSegment(idx, prev, 0)
    }

    companion object {
        /**
         * Shared instance that names createSegment on SemaphoreFunctions as its owner.
         */
        @JvmField
        val CREATE_SEGMENT = SegmentCreatorReference(
            2,
            SemaphoreFunctions::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            1
        )
    }
}
