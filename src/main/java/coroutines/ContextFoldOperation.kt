package coroutines

import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlin.coroutines.CoroutineContext

/**
 * The fold steps of AppUtils.foldCopies: kind 0 tells whether a context holds a copyable element,
 * kind 1 adds each element as it is, kind 2 adds each copyable element as its copy for a child.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class ContextFoldOperation(private val kind: Int) : (Any?, CoroutineContext.Element) -> Any? {
    override fun invoke(result: Any?, element: CoroutineContext.Element): Any? = when (kind) {
        0 -> result as Boolean || element is CopyableThreadContextElement<*>
        1 -> result as CoroutineContext + element
        else -> result as CoroutineContext +
            if (element is CopyableThreadContextElement<*>) element.copyForChild() else element
    }
}
