/*
 * Lets the user drag an overlay window by moving its WindowManager layout position with the
 * finger, while touches that land on any listed text view pass through to it. The start position,
 * touch origin and dragging flag live in shared Ref holders that ACTION_DOWN writes and
 * ACTION_MOVE reads, so a move relies on a preceding down having set them.
 */
package accessibility.screen

import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import kotlin.jvm.internal.Ref
import ru.landador.service.OrderOverlay

/** Touch listener for draggable overlay */
class DraggableOverlayTouchListener(
    private val overlayViews: ArrayList<TextView>,
    private val startX: Ref.IntRef,
    private val layoutParams: WindowManager.LayoutParams,
    private val startY: Ref.IntRef,
    private val touchStartX: Ref.FloatRef,
    private val touchStartY: Ref.FloatRef,
    private val dragging: Ref.BooleanRef,
    private val overlay: OrderOverlay,
    private val overlayView: View,
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Don't intercept touches on overlay text views
        for (view in overlayViews) {
            // The hit test compares screen-absolute raw coordinates with each view's global
            // visible rect, and returning false leaves the event to that view.
            val rect = android.graphics.Rect()
            view.getGlobalVisibleRect(rect)
            if (rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                return false  // Let text views handle their own touches
            }
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = layoutParams.x
                startY.element = layoutParams.y
                touchStartX.element = event.rawX
                touchStartY.element = event.rawY
                dragging.element = false
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.rawX - touchStartX.element
                val deltaY = event.rawY - touchStartY.element

                // A 10-pixel slop on either axis keeps taps from nudging the window; deltaX 8 with
                // deltaY 12 starts a drag.
                if (!dragging.element && (Math.abs(deltaX) > 10 || Math.abs(deltaY) > 10)) {
                    dragging.element = true
                }

                if (dragging.element) {
                    // Position is origin plus total delta rather than incremental steps, so
                    // truncation by toInt never accumulates.
                    layoutParams.x = startX.element + deltaX.toInt()
                    layoutParams.y = startY.element + deltaY.toInt()
                    try {
                        // A failing layout update is only logged, and the move is still consumed.
                        overlay.windowManager?.updateViewLayout(overlayView, layoutParams)
                    } catch (e: Exception) {
                        Log.e("OrderOverlay", "drag updateViewLayout failed: " + e.message)
                    }
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                dragging.element = false
                return true
            }
        }
        return false
    }
}
