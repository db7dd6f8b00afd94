package accessibility.screen

import ru.landador.service.OrderOverlay

/** Цели postToOverlay, передающие в оверлей флаг [visible]; оба вида делают одно и то же. */
class OverlayFlagSetter(val kind: Int, val visible: Boolean) : (OrderOverlay) -> Unit {
  override fun invoke(o: OrderOverlay) {
    when (kind) {
      // kind does not change the result: every value calls setIconVisible with visible.
      0 -> o.setIconVisible(visible)
      else -> o.setIconVisible(visible)
    }
  }
}
