package ru.landador.service

import accessibility.screen.ConfigLoader
import app.pricing.FileLogger
import kotlinx.coroutines.CoroutineScope

/**
 * The main screen's manual restart of a connected service: the config and route preparation run
 * again, the city context is refreshed and the overlay is shown unless the user hid it.
 */
class RestartAccessibilityCoroutine(private val service: YandexProAccessibilityService) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val ready = try {
            ConfigLoader(service).run()
        } catch (e: Exception) {
            FileLogger.warning("YaProAccessibility", "restart_config_failed:${e.javaClass.simpleName}")
            false
        }
        FileLogger.debug("YaProAccessibility", "manual_restart config_ready=$ready")
        if (service.startGuard.compareAndSet(false, true)) service.refreshCityContext("manual_restart")
        if (!YandexProAccessibilityService.hiddenByUser) service.showOverlay()
    }
}
