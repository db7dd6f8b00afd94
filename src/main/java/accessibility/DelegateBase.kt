package accessibility

import android.view.View
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.view.ViewSupport

/** AndroidX's accessibility delegate, with the platform delegate it falls back on in reach of subclasses. */
abstract class DelegateBase : AccessibilityDelegateCompat() {
    /** The platform delegate that AccessibilityDelegateCompat hands the default work to. */
    @JvmField
    val originalDelegate = ViewSupport.hidden(this, "mOriginalDelegate") as View.AccessibilityDelegate

    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) =
        onInitializeAccessibilityNodeInfo(host, NodeInfoWrapper(info))

    /** Fills the node info of [view], which [wrapper] holds. */
    open fun onInitializeAccessibilityNodeInfo(view: View, wrapper: NodeInfoWrapper) =
        originalDelegate.onInitializeAccessibilityNodeInfo(view, wrapper.node)
}
