package accessibility.screen

import ru.landador.service.OrderOverlay

/** Цели postToOverlay, передающие в оверлей флаг [x]; оба вида делают одно и то же. */
class OverlayFlagSetter(val kind: Int, val x: Boolean) : (OrderOverlay) -> Unit {
  override fun invoke(o: OrderOverlay) {
    when (kind) {
      // kind does not change the result: every value calls setIconVisible with x.
      0 -> o.setIconVisible(x)
      else -> o.setIconVisible(x)
    }
  }
}
