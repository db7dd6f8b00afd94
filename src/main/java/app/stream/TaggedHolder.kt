/*
 * Pairs one object with an integer kind, and most methods cast value to the type their role
 * expects, so a call that doesn't match the holder's kind fails at the cast. The CodedOutputStream
 * constructor gives kind 16 and makes the holder the stream's wrapper, after which the write
 * methods map protobuf field types onto stream calls. The ClipData and ContentData constructors
 * give kind 5, whose setters fill a ContentInfo.Builder and whose build() yields a kind 6 holder
 * that the getters read. Insets, swipe, menu, pager and focus handlers read objects stored through
 * the value and kind constructor.
 */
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
import androidx.appcompat.widget.ActionMenuPresenter
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.datastore.preferences.protobuf.Internal
import androidx.datastore.preferences.protobuf.MessageLite
import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.CodedOutputStream
import androidx.datastore.preferences.protobuf.Schema
import androidx.datastore.preferences.protobuf.WireFormat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.behavior.SwipeDismissBehavior
import androidx.appcompat.app.AppCompatActivity
import content.ClipHelper
import disposable.Cancellable
import emitter.Attachment
import focus.FocusRunnable
import app.pricing.BackendAdapter
import material.InsetsHolder
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.SubMenuBuilder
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
import com.google.android.material.shape.AdjustedCornerSize
import com.google.android.material.shape.RelativeCornerSize
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.CornerSize
import toolbar.ToolbarHolder
import view.ContentBuilder
import view.ContentCompat
import view.ContentData
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import java.util.Objects

open class TaggedHolder : Attachment, OnApplyWindowInsetsListener, ViewCommand, ObjectProvider, ContentBuilder,
    ContentCompat, MenuBuilder.Callback, MenuPresenter.Callback {
    // Selects which role this holder plays for the wrapped value.
    val kind: Int
    /**
     * Holds the wrapped object that each role-specific method casts to its own expected type;
     * get() hands it out unchanged.
     */
    var value: Any? = null

    override fun get(): Any? = value
    /**
     * The caller chooses the kind here, so the value must suit whichever methods are later called
     * for that kind.
     */
    constructor(value: Any, kind: Int) {
        this.kind = kind
        this.value = value
    }

    /**
     * The null check rejects a missing stream before anything is stored, so a kind 16 holder never
     * wraps null.
     */
    constructor(output: CodedOutputStream) {
        kind = 16
        Internal.checkNotNull(output, "output")
        value = output
        // Back-links the stream to this holder so writeGroup can hand stream.wrapper to the schema
        // and nested fields go through the same write methods.
        output.wrapper = this
    }

    constructor(kind: Int) {
        this.kind = kind
        // Kind 24 keeps value null; any other kind starts with an empty StringBuilder.
        when (kind) {
            24 -> {}
            else -> value = StringBuilder()
        }
    }

    /**
     * Kind 5 holder around whatever ClipHelper.wrap builds from the clip and its source.
     */
    constructor(data: ClipData, source: Int) : this(ClipHelper.wrap(data, source), 5)
    /**
     * Kind 9 holder around an InputContentInfo built from the content uri, its description and the
     * optional link uri.
     */
    constructor(uri: Uri, clip: ClipDescription, linkUri: Uri?):this(InputContentInfo(
        uri,
        clip,
        linkUri
    ), 9)

    /**
     * Copies an existing content's ContentInfo into a new builder so the setters can change it;
     * verifyApi runs first, and a null ContentInfo fails requireNonNull before value is set.
     */
    constructor(content: ContentData) {
        kind = 5
        ClipHelper.verifyApi()
        val info = content.compat.getContentInfo()
        Objects.requireNonNull(info)
        value = ClipHelper.builderFrom(info)
    }

    /**
     * Returns false without touching the view when canSwipeDismissView(v) rejects it. Otherwise
     * the view is shifted by its full width and made transparent.
     */
    override fun dismissView(v: View): Boolean {
        // value must be a SwipeDismissBehavior for this call.
        val behavior = value as SwipeDismissBehavior<*>
        return if (behavior.canSwipeDismissView(v)) {
            // Start to end under RTL or end to start under LTR moves left by -width. Every other
            // case moves right by +width.
            val isRtl = v.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val direction = behavior.swipeDirection
            v.offsetLeftAndRight(
                if (direction == SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END && isRtl ||
                    direction == SwipeDismissBehavior.SWIPE_DIRECTION_END_TO_START && !isRtl
                ) -v.width else v.width
            )
            // The view is already moved and fully transparent when the listener's onDismiss runs;
            // with no listener the dismissal still returns true.
            v.alpha = 0f
            behavior.listener?.onDismiss(v)
            true
        } else false
    }

    /**
     * Every branch returns the insets unchanged. Only the holder's state is updated, and the
     * coordinator hands the insets on to its children's behaviors.
     */
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        when (this.kind) {
            // Kind 1 stores the insets on the app bar only when it fits system windows, otherwise
            // null, and relayouts only when that stored value changes.
            1 -> {
                val appBar = value as AppBarLayout
                val newValue: WindowInsetsCompat? =
                    if (appBar.fitsSystemWindows) insets else null
                if (!Objects.equals(appBar.lastInsets, newValue)) {
                    appBar.lastInsets = newValue
                    // Drawing stays on only when a status bar foreground exists and the app bar's
                    // topInset is positive; a topInset of 0 turns drawing off.
                    appBar.setWillNotDraw(!(appBar.statusBarForeground != null && appBar.topInset > 0))
                    appBar.requestLayout()
                }
                return insets
            }

            2 -> {
                val coordinator = value as CoordinatorLayout
                // Kind 2 runs the whole pass only when the insets differ from the last ones
                // stored, so repeating equal insets triggers no layout.
                if (!Objects.equals(coordinator.mLastInsets, insets)) {
                    coordinator.mLastInsets = insets
                    // A positive top inset turns on the status bar background; the coordinator
                    // skips drawing only when it has neither that nor a background of its own.
                    val drawStatusBar = (insets.systemWindowInsetTop > 0)
                    coordinator.mDrawStatusBarBackground = drawStatusBar
                    coordinator.setWillNotDraw(!drawStatusBar && coordinator.background == null)
                    var impl: WindowInsetsCompat = insets
                    if (!impl.isConsumed()) {
                        // Each child that fits system windows and has a behavior receives the
                        // insets as left by the previous behavior; once one behavior consumes them
                        // the loop stops and later children get nothing.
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
                // Any other kind copies the left, right and bottom system window insets into the
                // holder before update(); the top inset is not copied.
                val holder = value as InsetsHolder
                holder.left = insets.systemWindowInsetLeft
                holder.right = insets.systemWindowInsetRight
                holder.bottom = insets.systemWindowInsetBottom
                holder.update()
                return insets
            }
        }
    }

    /**
     * Attachment callbacks do nothing: binding, completion and errors are ignored.
     */
    override fun bind(cancellable: Cancellable) {
    }

    override fun onComplete() {
    }

    override fun onError(e: Throwable) {
    }

    /**
     * The write methods are valid only on a kind 16 holder; each passes the field number and value
     * on to the wrapped stream.
     */
    fun writeBool(fieldNumber: Int, value: Boolean) {
        (this.value as CodedOutputStream).writeBool(fieldNumber, value)
    }

    fun writeBytes(fieldNumber: Int, value: ByteString) {
        (this.value as CodedOutputStream).writeBytes(fieldNumber, value)
    }

    /**
     * A double goes out as its raw IEEE 754 bits in a fixed 64-bit field, so 1.0 is written as
     * 0x3FF0000000000000.
     */
    fun writeDouble(fieldNumber: Int, value: Double) {
        (this.value as CodedOutputStream).writeFixed64(fieldNumber, value.toRawBits())
    }

    fun writeEnum(fieldNumber: Int, value: Int) {
        (this.value as CodedOutputStream).writeInt32(fieldNumber, value)
    }

    fun writeFixed32(fieldNumber: Int, value: Int) {
        (this.value as CodedOutputStream).writeFixed32(fieldNumber, value)
    }

    fun writeFixed64(fieldNumber: Int, value: Long) {
        (this.value as CodedOutputStream).writeFixed64(fieldNumber, value)
    }

    /**
     * A float goes out as its raw 32-bit pattern in a fixed32 field, so 1.0f becomes 0x3F800000.
     */
    fun writeFloat(fieldNumber: Int, value: Float) {
        (this.value as CodedOutputStream).writeFixed32(fieldNumber, value.toRawBits())
    }

    /**
     * Writes the start tag, then the message body through the holder registered as stream.wrapper,
     * then the end tag with the same field number; the body must sit between the two tags for the
     * group to parse.
     */
    fun writeGroup(fieldNumber: Int, message: Any, schema: Schema<Any>) {
        val msg = message as MessageLite
        val stream = this.value as CodedOutputStream
        stream.writeTag(fieldNumber, WireFormat.WIRETYPE_START_GROUP)
        schema.writeTo(msg, stream.wrapper)
        stream.writeTag(fieldNumber, WireFormat.WIRETYPE_END_GROUP)
    }

    fun writeInt32(fieldNumber: Int, value: Int) {
        (this.value as CodedOutputStream).writeInt32(fieldNumber, value)
    }

    /**
     * Int64 shares the uint64 varint encoding, so the value goes through writeUInt64 and a
     * negative number takes ten bytes.
     */
    fun writeInt64(fieldNumber: Int, value: Long) {
        (this.value as CodedOutputStream).writeUInt64(fieldNumber, value)
    }

    /**
     * The stream writes the sub-message length-delimited using the given schema; message must be a
     * MessageLite.
     */
    fun writeMessage(fieldNumber: Int, message: Any, schema: Schema<Any>) {
        (this.value as CodedOutputStream).writeMessage(fieldNumber, message as MessageLite, schema)
    }

    /**
     * Signed fixed values share the bit layout of the unsigned fixed writers, so they pass through
     * writeFixed32 and writeFixed64 unchanged.
     */
    fun writeSFixed32(fieldNumber: Int, value: Int) {
        (this.value as CodedOutputStream).writeFixed32(fieldNumber, value)
    }

    fun writeSFixed64(fieldNumber: Int, value: Long) {
        (this.value as CodedOutputStream).writeFixed64(fieldNumber, value)
    }

    fun writeSInt32(fieldNumber: Int, value: Int) {
        // ZigZag encoding maps small magnitudes to small unsigned numbers: 0 gives 0, -1 gives 1,
        // 1 gives 2, -2 gives 3; for -1, shr 31 is all ones and shl 1 is -2, whose xor is 1.
        val encoded = (value shr 31) xor (value shl 1)
        (this.value as CodedOutputStream).writeUInt32(fieldNumber, encoded)
    }

    fun writeSInt64(fieldNumber: Int, value: Long) {
        // Same ZigZag mapping over 64 bits, with shr 63 spreading the sign bit across the word.
        val encoded = (value shr 63) xor (value shl 1)
        (this.value as CodedOutputStream).writeUInt64(fieldNumber, encoded)
    }

    fun writeUInt32(fieldNumber: Int, value: Int) {
        (this.value as CodedOutputStream).writeUInt32(fieldNumber, value)
    }

    fun writeUInt64(fieldNumber: Int, value: Long) {
        (this.value as CodedOutputStream).writeUInt64(fieldNumber, value)
    }

    companion object {
        /** The main toolbar's menu on the adapter's MainActivity: Settings and Profile open their screens. */
        @JvmStatic
        fun openToolbarItem(adapter: BackendAdapter, item: MenuItem): Boolean {
            val activityClass: Class<*>
            val itemId: Int = item.getItemId()
            // adapter.target must be the MainActivity, which also serves as the context that
            // starts the new screen.
            val ctx: MainActivity = adapter.target as MainActivity
            activityClass = if (itemId == R.id.action_settings) SettingsActivity::class.java
            else {
                // Any other item id returns false without starting anything, leaving the click
                // unhandled.
                if (itemId != R.id.action_profile) return false
                ProfileActivity::class.java
            }
            ctx.startActivity(Intent(ctx, activityClass))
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
            // Kind 8 holder around a collection item cell; the heading flag is always passed as
            // false, and only position, spans and selection come from the caller.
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

    fun hideKeyboard() {
        // value must be a View or null, and a null view makes the call do nothing.
        val view = value as View?
        if (view != null) {
            val imm =
                view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the soft keyboard bound to that view's window token, with no extra flags.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Builder setters for a kind 5 holder; each hands the builder and the new value to ClipHelper.
     */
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
     * Getters for a kind 6 holder read straight from the wrapped ContentInfo.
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
     * Builds a ContentInfo from the kind 5 builder and returns it in a new kind 6 holder inside
     * ContentData, while this holder keeps its builder.
     */
    override fun build(): ContentData {
        val info: ContentInfo = (value as ContentInfo.Builder).build()
        return ContentData(TaggedHolder(info))
    }

    /**
     * Kind 6 holder around a finished ContentInfo, the kind the getters and toString expect.
     */
    constructor(info: ContentInfo) : this(info, 6)

    override fun getFlags(): Int {
        return (value as ContentInfo).flags
    }

    override fun toString(): String {
        // Only kind 6 prints as ContentInfoCompat with its content; other kinds fall back to the
        // default object string.
        return when (kind) {
            6 -> "ContentInfoCompat{" + (value as ContentInfo) + "}"
            else -> super.toString()
        }
    }

    /**
     * A RelativeCornerSize is returned as is. Anything else is offset inward by the inset length, so
     * an inset of 4 gives offset -4.
     */
    fun wrapWithOffset(size: CornerSize): CornerSize {
        if (size is RelativeCornerSize) return size
        // value must be a MaterialShapeDrawable, whose stroke inset length supplies the offset.
        val offset = -(value as MaterialShapeDrawable).getStrokeInsetLength()
        return AdjustedCornerSize(offset, size)
    }

    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        when (this.kind) {
            // Kind 20 handles bottom navigation; with no listener the selection is reported as
            // unhandled.
            20 -> {
                val listener: NavigationListener? = (this.value as NavigationBarHolder).listener
                if (listener != null) {
                    listener as BottomNavSelectionListener
                    val cls: Class<*>
                    val selectedId: Int = listener.selectedId
                    // Reselecting the item that is already selected returns false and starts
                    // nothing.
                    if (item.getItemId() == selectedId) {
                        return false
                    } else {
                        val itemId: Int = item.getItemId()
                        // Known ids map to their screens; any other id returns true without
                        // navigating.
                        cls = if (itemId == R.id.i_information) MainActivity::class.java
                        else if (itemId == R.id.i_price_history) OrderHistoryActivity::class.java
                        else if (itemId == R.id.i_user) ProfileActivity::class.java
                        else return true
                        val host: AppCompatActivity = listener.host as AppCompatActivity
                        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target to
                        // the front instead of stacking a new copy.
                        host.startActivity(Intent(host, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                        // The host finishes after starting the target unless its selected item is
                        // i_information, in which case it stays open.
                        if (selectedId != R.id.i_information) {
                            host.finish()
                        }
                        return true
                    }
                }
                return false
            }

            else -> {
                // Other kinds need an ActionMenuView whose click listener is a ToolbarHolder; with
                // no listener the item is unhandled.
                val clickHandler: ActionMenuView.OnMenuItemClickListener? = (this.value as ActionMenuView).mOnMenuItemClickListener
                if (clickHandler != null) {
                    val toolbar: Toolbar = (clickHandler as ToolbarHolder).toolbar

                    // When the toolbar's menu host helper handles the item, the click is reported as
                    // handled without starting anything.
                    if (!toolbar.mMenuHostHelper.onMenuItemSelected(item)) {
                        // Without a toolbar click listener the item is unhandled; with one, it
                        // must be a BackendAdapter and openToolbarItem decides the result.
                        val clickListener: Toolbar.OnMenuItemClickListener = toolbar.mOnMenuItemClickListener ?: return false
                        return openToolbarItem(clickListener as BackendAdapter, item)
                    }

                    return true
                }
                return false
            }
        }
    }

    override fun onMenuModeChange(menu: MenuBuilder) {
        when (this.kind) {
            20 -> {}
            else -> {
                // Kind 20 ignores the mode change. Other kinds forward it only when a callback is
                // set.
                val callback: MenuBuilder.Callback? = (this.value as ActionMenuView).mMenuBuilderCallback
                if (callback != null) callback.onMenuModeChange(menu)
            }
        }
    }

    private fun onMenuOpened(menu: MenuBuilder) {
    }

    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        // value must be the ActionMenuPresenter that owns the menu being opened.
        val presenter = value as ActionMenuPresenter
        // Selecting the root menu itself returns false. A real submenu's item id is stored in
        // mOpenSubMenuId before forwarding.
        return if (menu === presenter.mMenu) {
            false
        } else {
            presenter.mOpenSubMenuId = (menu as SubMenuBuilder).item.itemId
            val callback = presenter.callback
            // With no presenter callback the open is reported as unhandled, though mOpenSubMenuId
            // has already been set.
            if (callback != null) callback.onOpenSubMenu(menu) else false
        }
    }

    override fun onCloseMenu(menu: MenuBuilder, closeAll: Boolean) {
        // Closing a submenu closes the whole root menu before the callback runs.
        if (menu is SubMenuBuilder) {
            menu.rootMenu.close(false)
        }
        // The presenter callback is optional; with none set, only the menus themselves are closed.
        val callback = (value as ActionMenuPresenter).callback
        if (callback != null) callback.onCloseMenu(menu, closeAll)
    }

    /**
     * value must be a PagerHost.Callback, and the call flushes that callback's owner.
     */
    fun flush() {
        val owner =
            (value as PagerHost.Callback).owner

        owner.flush()
    }
    /**
     * Picks a view to focus: a text editor or edit-mode view takes focus itself, otherwise the
     * root's focused view, and failing that the root content view.
     */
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
            // The runnable is posted only when the chosen view's window has focus, and it runs
            // later on that view's message queue.
            if (next != null && next.hasWindowFocus()) {
                next.post(FocusRunnable(next, 1))
            }
        }
    }
}
