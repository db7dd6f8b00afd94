package app.location

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * The home map's touch listener: a finger on the map stops the camera following the position, so
 * the user's pan is not undone by the next fix. The touch itself goes on to the map. kind 0 is the
 * only one.
 */
class MapTouchListener internal constructor(
  private val owner: HomeLocationController,
  private val kind: Int,
) : View.OnTouchListener {

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouch(view: View?, event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) owner.followCamera = false
    return false
  }
}
