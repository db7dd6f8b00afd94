package accessibility

import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.stream.TaggedHolder

/** AndroidX's node info as the Material delegates fill it: the platform [node] and two setters. */
class NodeInfoWrapper(private val info: AccessibilityNodeInfoCompat) {
    /** The platform node the compat info wraps. */
    @JvmField
    val node: AccessibilityNodeInfo = info.unwrap()

    /** Adds the platform action [action] (an ACTION_* bit) to the node. */
    fun addAction(action: Int) = info.addAction(action)

    /** Sets the node's collection item info, which [item] holds (see TaggedHolder.obtainCollectionItem). */
    fun setCollectionItemInfo(item: TaggedHolder?) {
        node.collectionItemInfo = item?.value as AccessibilityNodeInfo.CollectionItemInfo?
    }
}
