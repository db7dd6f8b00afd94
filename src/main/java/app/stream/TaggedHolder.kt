@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "ASSIGNMENT_TYPE_MISMATCH")

package app.stream

import accessibility.ViewCommand
import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.MenuItem
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.appcompat.widget.ActionMenuPresenter as a_2
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.datastore.preferences.protobuf.Internal as M_2
import androidx.datastore.preferences.protobuf.MessageLite as g0_2
import androidx.datastore.preferences.protobuf.ByteString as j_2
import androidx.datastore.preferences.protobuf.CodedOutputStream as s_2
import androidx.datastore.preferences.protobuf.Schema as u0_2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import androidx.appcompat.app.AppCompatActivity as HostActivity
import content.ClipHelper
import disposable.Cancellable
import emitter.Attachment
import focus.FocusRunnable
import app.pricing.BackendAdapter
import material.InsetsHolder
import androidx.appcompat.view.menu.MenuBuilder as MenuNode
import androidx.appcompat.view.menu.SubMenuBuilder as MenuSubNode
import androidx.appcompat.view.menu.MenuPresenter
import navigation.BottomNavSelectionListener
import navigation.NavigationListener
import navigation.NavigationBarHolder
import pager.PagerHost
import provider.ObjectProvider
import ru.s8.price.MainActivity
import ru.s8.price.ProfileActivity
import ru.s8.price.R
import ru.s8.price.SettingsActivity
import ru.s8.price.history.OrderHistoryActivity
import com.google.android.material.shape.AdjustedCornerSize as OffsetCurve
import com.google.android.material.shape.RelativeCornerSize as OffsetDistance
import com.google.android.material.shape.MaterialShapeDrawable as ShapeRenderer
import com.google.android.material.shape.CornerSize as ShapeSize
import toolbar.ToolbarHolder
import view.ContentBuilder
import view.ContentCompat
import view.ContentData
import androidx.core.view.OnApplyWindowInsetsListener as InsetsListener
import androidx.core.view.WindowInsetsCompat as ViewInsets
import java.util.Objects

/**
 * One holder type serves many interfaces by casting value to the type each method needs. Calling a
 * method that doesn't match the held value throws ClassCastException. kind picks the branch where
 * one interface has several meanings.
 */
open class TaggedHolder : Attachment, InsetsListener, ViewCommand, ObjectProvider, ContentBuilder,
    ContentCompat, MenuNode.Callback, MenuPresenter.Callback {
    // Selects which role this holder plays for the wrapped value.
    val kind: Int
    var value: Any? = null

    override fun get(): Any? = value
    constructor(value: Any, kind: Int) {
        this.kind = kind
        this.value = value
    }

    constructor(output: s_2) {
        kind = 16
        M_2.checkNotNull(output, "output")
        value = output
        output.wrapper = this
    }

    /**
     * Kind 24 leaves value null. Any other kind starts with an empty StringBuilder for
     * appendParam.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            24 -> {}
            else -> value = StringBuilder()
        }
    }

    constructor(data: ClipData, source: Int) : this(ClipHelper.wrap(data, source), 5)
    constructor(uri: Uri, clip: ClipDescription, linkUri: Uri?):this(InputContentInfo(
        uri,
        clip,
        linkUri
    ), 9)

    /**
     * This throws NullPointerException when the content has no ContentInfo. value becomes a
     * builder, so build() and the setters apply.
     */
    constructor(content: ContentData) {
        kind = 5
        ClipHelper.verifyApi()
        val info = content.compat.getContentInfo()
        Objects.requireNonNull(info)
        value = ClipHelper.builderFrom(info)
    }

    /**
     * Returns false without touching the view when d.w(v) rejects it. Otherwise the view is
     * shifted by its full width and made transparent.
     */
    override fun dismissView(v: View): Boolean {
        val d = value as SwipeDismissBehavior<*>
        return if (d.canSwipeDismissView(v)) {
            // Direction 0 under RTL or direction 1 under LTR moves left by -width. Every other
            // case moves right by +width.
            val isRtl = v.layoutDirection == 1
            val direction = d.swipeDirection
            v.offsetLeftAndRight(
                if (direction == 0 && isRtl || direction == 1 && !isRtl) -v.width else v.width
            )
            v.alpha = 0f
            d.listener?.onDismiss(v)
            true
        } else false
    }

    /**
     * Every branch returns the insets unchanged. Only the holder's state is updated, and the
     * coordinator hands the insets on to its children's behaviors.
     */
    override fun onApplyWindowInsets(v: View, insets: ViewInsets): ViewInsets {
        when (this.kind) {
            1 -> {
                val appBar = value as AppBarLayout
                // Only an app bar that fits system windows keeps the insets. Layout is requested
                // only when the stored value actually changes.
                val newValue: ViewInsets? =
                    if (appBar.fitsSystemWindows) insets else null
                if (!Objects.equals(appBar.lastInsets, newValue)) {
                    appBar.lastInsets = newValue
                    appBar.setWillNotDraw(!(appBar.statusBarForeground != null && appBar.topInset > 0))
                    appBar.requestLayout()
                }
                return insets
            }

            2 -> {
                val coordinator = value as CoordinatorLayout
                if (!Objects.equals(coordinator.mLastInsets, insets)) {
                    coordinator.mLastInsets = insets
                    // The view may skip drawing only when there is no top inset and no background.
                    val drawStatusBar = (insets.systemWindowInsetTop > 0)
                    coordinator.mDrawStatusBarBackground = drawStatusBar
                    coordinator.setWillNotDraw(!drawStatusBar && coordinator.background == null)
                    var impl: ViewInsets = insets
                    if (!impl.isConsumed()) {
                        var i = 0
                        val childCount = coordinator.childCount
                        while (i < childCount) {
                            val childAt = coordinator.getChildAt(i)
                            val behavior = (childAt.layoutParams as CoordinatorLayout.LayoutParams).mBehavior
                            if (childAt.fitsSystemWindows && behavior != null) {
                                impl = behavior.onApplyWindowInsets(coordinator, childAt, impl)
                                if (impl.isConsumed()) break
                            }
                            i++
                        }
                    }
                    coordinator.requestLayout()
                }
                return insets
            }

            else -> {
                // Only left, right and bottom are recorded. The top inset is ignored here.
                val holder = value as InsetsHolder
                holder.left = insets.systemWindowInsetLeft
                holder.right = insets.systemWindowInsetRight
                holder.bottom = insets.systemWindowInsetBottom
                holder.update()
                return insets
            }
        }
    }

    override fun bind(cancellable: Cancellable) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
    }

    fun writeBool(fieldNumber: Int, value: Boolean) {
        (this.value as s_2).writeBool(fieldNumber, value)
    }

    fun writeBytes(fieldNumber: Int, value: j_2) {
        (this.value as s_2).writeBytes(fieldNumber, value)
    }

    /**
     * The double is written as its raw 64-bit pattern through the fixed64 path, so NaN payloads
     * are kept.
     */
    fun writeDouble(fieldNumber: Int, value: Double) {
        (this.value as s_2).writeFixed64(fieldNumber, value.toRawBits())
    }

    /**
     * Enums share the int32 write.
     */
    fun writeEnum(fieldNumber: Int, value: Int) {
        (this.value as s_2).writeInt32(fieldNumber, value)
    }

    fun writeFixed32(fieldNumber: Int, value: Int) {
        (this.value as s_2).writeFixed32(fieldNumber, value)
    }

    fun writeFixed64(fieldNumber: Int, value: Long) {
        (this.value as s_2).writeFixed64(fieldNumber, value)
    }

    fun writeFloat(fieldNumber: Int, value: Float) {
        (this.value as s_2).writeFixed32(fieldNumber, value.toRawBits())
    }

    /**
     * The body is bracketed by two tags with the same field number, using wire types 3 and 4
     * (start and end group).
     */
    fun writeGroup(fieldNumber: Int, message: Any, schema: u0_2<Any>) {
        val msg = message as g0_2
        val stream = this.value as s_2
        stream.writeTag(fieldNumber, 3)
        schema.writeTo(msg, stream.wrapper)
        stream.writeTag(fieldNumber, 4)
    }

    fun writeInt32(fieldNumber: Int, value: Int) {
        (this.value as s_2).writeInt32(fieldNumber, value)
    }

    fun writeInt64(fieldNumber: Int, value: Long) {
        (this.value as s_2).writeUInt64(fieldNumber, value)
    }

    fun writeMessage(fieldNumber: Int, message: Any, schema: u0_2<Any>) {
        (this.value as s_2).writeMessage(fieldNumber, message as g0_2, schema)
    }

    fun writeSFixed32(fieldNumber: Int, value: Int) {
        (this.value as s_2).writeFixed32(fieldNumber, value)
    }

    fun writeSFixed64(fieldNumber: Int, value: Long) {
        (this.value as s_2).writeFixed64(fieldNumber, value)
    }

    fun writeSInt32(fieldNumber: Int, value: Int) {
        // ZigZag encoding: 0→0, -1→1, 1→2, -2→3. Small magnitudes of either sign stay small as
        // varints.
        val encoded = (value shr 31) xor (value shl 1)
        (this.value as s_2).writeUInt32(fieldNumber, encoded)
    }

    fun writeSInt64(fieldNumber: Int, value: Long) {
        val encoded = (value shr 63) xor (value shl 1)
        (this.value as s_2).writeUInt64(fieldNumber, encoded)
    }

    fun writeUInt32(fieldNumber: Int, value: Int) {
        (this.value as s_2).writeUInt32(fieldNumber, value)
    }

    fun writeUInt64(fieldNumber: Int, value: Long) {
        (this.value as s_2).writeUInt64(fieldNumber, value)
    }

    companion object {
        /** The main toolbar's menu on the adapter's MainActivity: Settings and Profile open their screens. */
        @JvmStatic
        fun openToolbarItem(adapter: BackendAdapter, item: MenuItem): Boolean {
            val cls2: Class<*>
            val itemId: Int = item.getItemId()
            val ctx: MainActivity = adapter.target as MainActivity
            cls2 = if (itemId == R.id.action_settings) SettingsActivity::class.java
            else {
                // Ids other than settings and profile are left unhandled.
                if (itemId != R.id.action_profile) return false
                ProfileActivity::class.java
            }
            ctx.startActivity(Intent(ctx, cls2))
            return true
        }

        @JvmStatic
        fun obtainCollectionItem(
            rowIndex: Int,
            columnIndex: Int,
            rowSpan: Int,
            colSpan: Int,
            selected: Boolean
        ): TaggedHolder {
            // The heading flag is always passed as false.
            return TaggedHolder(
                AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    rowIndex,
                    columnIndex,
                    rowSpan,
                    colSpan,
                    false,
                    selected
                ),
                8
            )
        }
    }

    /**
     * Does nothing when no view is held.
     */
    fun hideKeyboard() {
        val v = value as View?
        if (v != null) {
            val imm =
                v.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
        }
    }

    override fun setFlags(flags: Int) {
        ClipHelper.setFlags(this.value as ContentInfo.Builder, flags)
    }

    override fun setExtras(extras: Bundle?) {
        ClipHelper.setExtras(this.value as ContentInfo.Builder, extras)
    }

    override fun setLinkUri(uri: Uri?) {
        ClipHelper.setLinkUri(this.value as ContentInfo.Builder, uri)
    }

    /**
     * The getters need value to be a ContentInfo, as built by the kind 6 constructor. The setters
     * need a builder, as held by kind 5.
     */
    override fun getClip(): ClipData {
        return (this.value as ContentInfo).clip
    }

    override fun getLinkUri(): Uri? {
        return (this.value as ContentInfo).linkUri
    }

    override fun getSource(): Int {
        return (this.value as ContentInfo).source
    }

    override fun getExtras(): Bundle? {
        return (this.value as ContentInfo).extras
    }

    override fun getContentInfo(): ContentInfo {
        return this.value as ContentInfo
    }

    /**
     * The result is wrapped in a kind 6 holder, so the getters work on it.
     */
    override fun build(): ContentData {
        val c: ContentInfo = (value as ContentInfo.Builder).build()
        return ContentData(TaggedHolder(c))
    }

    constructor(c: ContentInfo) : this(c, 6)

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun toString(): String {
        return when (kind) {
            6 -> "ContentInfoCompat{" + (value as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    /**
     * An OffsetDistance is returned as is. Anything else is offset inward by the inset length, so
     * an inset of 4 gives offset -4.
     */
    fun wrapWithOffset(d: ShapeSize): ShapeSize {
        if (d is OffsetDistance) return d
        val offset = -(value as ShapeRenderer).getStrokeInsetLength()
        return OffsetCurve(offset, d)
    }

    override fun onMenuItemSelected(menu: MenuNode, item: MenuItem): Boolean {
        when (this.kind) {
            20 -> {
                val listener: NavigationListener? = (this.value as NavigationBarHolder).listener
                if (listener != null) {
                    listener as BottomNavSelectionListener
                    val cls: Class<*>
                    val selectedId: Int = listener.selectedId
                    // Reselecting the current item returns false and starts nothing.
                    if (item.getItemId() == selectedId) {
                        return false
                    } else {
                        val itemId: Int = item.getItemId()
                        // Unknown ids return true without navigating.
                        cls = if (itemId == R.id.i_information) MainActivity::class.java
                        else if (itemId == R.id.i_price_history) OrderHistoryActivity::class.java
                        else if (itemId == R.id.i_user) ProfileActivity::class.java
                        else return true
                        val host: HostActivity = listener.host as HostActivity
                        host.startActivity(Intent(host, cls).addFlags(603979776))
                        // The host is finished unless the current selection is i_information, so
                        // that screen stays open beneath the new one.
                        if (selectedId != R.id.i_information) {
                            host.finish()
                        }
                        return true
                    }
                }
                return false
            }

            else -> {
                val clickHandler: ActionMenuView.OnMenuItemClickListener? = (this.value as ActionMenuView).mOnMenuItemClickListener
                if (clickHandler != null) {
                    val toolbar: Toolbar = (clickHandler as ToolbarHolder).toolbar

                    // When toolbar.H.a() is true, the click is reported as handled without
                    // starting anything.
                    if (!toolbar.mMenuHostHelper.onMenuItemSelected(item)) {
                        val clickListener: Toolbar.OnMenuItemClickListener = toolbar.mOnMenuItemClickListener ?: return false
                        return openToolbarItem(clickListener as BackendAdapter, item)
                    }

                    return true
                }
                return false
            }
        }
    }

    override fun onMenuModeChange(menu: MenuNode) {
        when (this.kind) {
            20 -> {}
            else -> {
                // Kind 20 ignores the mode change. Other kinds forward it only when a callback is
                // set.
                val callback: MenuNode.Callback? = (this.value as ActionMenuView).mMenuBuilderCallback
                if (callback != null) callback.onMenuModeChange(menu)
            }
        }
    }

    private fun onMenuOpened(menu: MenuNode) {
    }

    override fun onOpenSubMenu(menu: MenuNode): Boolean {
        val presenter = value as a_2
        // Selecting the root menu itself returns false. A real submenu's item id is stored in z
        // before forwarding.
        return if (menu === presenter.mMenu) {
            false
        } else {
            presenter.mOpenSubMenuId = (menu as MenuSubNode).item.itemId
            val callback = presenter.callback
            if (callback != null) callback.onOpenSubMenu(menu) else false
        }
    }

    override fun onCloseMenu(menu: MenuNode, closeAll: Boolean) {
        // Closing a submenu closes the whole root menu before the callback runs.
        if (menu is MenuSubNode) {
            menu.rootMenu.close(false)
        }
        val callback = (value as a_2).callback
        if (callback != null) callback.onCloseMenu(menu, closeAll)
    }

    fun flush() {
        val owner =
            (value as PagerHost.Callback).owner

        owner.flush()
    }
    fun focusView() {
        val view = value as View?
        if (view != null) {
            var next: View?
            if (view.isInEditMode || view.onCheckIsTextEditor()) {
                view.requestFocus()
                next = view
            } else next = view.rootView.findFocus()

            if (next == null) {
                next = view.rootView.findViewById(android.R.id.content)
            }
            // The runnable is posted only when that view's window has focus.
            if (next != null && next.hasWindowFocus()) {
                next.post(FocusRunnable(next, 1))
            }
        }
    }
}
