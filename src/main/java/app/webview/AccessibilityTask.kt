package app.webview

import ru.landador.service.YandexProAccessibilityService

/**
 * A step the accessibility service runs on its main thread, chosen by kind. Only kind 4 is named in the
 * code (DeferredAction kind 2, which nothing builds), and nothing says what it does, so it does nothing.
 */
class AccessibilityTask(val service: YandexProAccessibilityService, val kind: Int) : Runnable {
    override fun run() {}
}
