/*
 * Runs a delayed screen check on the service, with the mode choosing between two jobs. Mode 0
 * decides whether a scheduled overlay hide still applies, then either hides the overlay, updating
 * the shared shown flag and broadcasting, or shows it again. Any other mode re-reads the order
 * screen and applies price facts only while it still shows the expected order. Each path first
 * clears the service's pending reference to this task.
 */
package accessibility.screen

import app.logging.ErrorLogger
import app.orderhistory.NodeInfoWithBounds
import app.pricing.FileLogger
import ru.landador.service.YandexProAccessibilityService

/**
 * In mode 0, expectedState is a hide reason. Otherwise it is the order key that both
 * activeRouteLabel and the freshly parsed key must equal.
 */
class ScreenRecheckTask(private val service: YandexProAccessibilityService, private val expectedState: String, private val mode: Int) : Runnable {

  override fun run() {
    when (mode) {
      0 -> {
        service.pendingOverlayHide = null
        // Nothing happens if hiding is no longer wanted or the user hid the overlay.
        if (service.shouldHideOverlay() && !YandexProAccessibilityService.hiddenByUser) {
          val root = service.findRootNodeOutsidePackage()
          val pkg = root?.getPackageName()?.toString() ?: ""
          // A keyword in the screen titles vetoes the hide. It is checked only when the root
          // belongs to the taxi app package.
          val sawRecent = if (YandexProAccessibilityService.isTaximeterPackage(pkg) && root != null) {
            val nodes = ArrayList<NodeInfoWithBounds>()
            YandexProAccessibilityService.collectNodesWithBounds(root, nodes, 0)
            YandexProAccessibilityService.hasKeyword(YandexProAccessibilityService.extractTitles(nodes))
          } else {
            false
          }
          // shouldHideOverlay is asked again after the node scan, so a state change during the
          // scan cancels the hide.
          if (service.shouldHideOverlay() && !YandexProAccessibilityService.hiddenByUser && !sawRecent) {
            val reason = expectedState + " package=" + (if (pkg.isBlank()) "none" else pkg)
            try {
              val ctrl = service.overlayController
              if (ctrl != null) {
                // The expanded state is saved before the controller is hidden and dropped.
                service.overlayExpanded = ctrl.expanded
                service.overlayController?.hide()
                service.overlayController = null
              }
              // The flag is flipped and the broadcast sent only on a real transition, so repeated
              // hides do not resend it.
              if (YandexProAccessibilityService.overlayShown) {
                YandexProAccessibilityService.overlayShown = false
                YandexProAccessibilityService.sendOverlayStateBroadcast()
              }
              FileLogger.debug("YaProAccessibility", "overlay_hidden reason=" + reason + " expanded=" + service.overlayExpanded)
            } catch (ex: Exception) {
              ErrorLogger.logError("Overlay hide for screen failed: ", ex.message, "YaProAccessibility")
              service.overlayController = null
              YandexProAccessibilityService.overlayShown = false
              YandexProAccessibilityService.sendOverlayStateBroadcast()
            }
          } else {
            // This branch is reached when hiding is no longer wanted, the user hid the overlay, or
            // the keyword veto fired. The overlay is reshown only if the user did not hide it.
            FileLogger.debug("YaProAccessibility", "overlay_hide_cancelled reason=allowed_after_grace original=" + expectedState)
            if (!YandexProAccessibilityService.hiddenByUser) {
              service.showOverlay()
            }
          }
        }
      }
      else -> {
        service.pendingPollTask = null
        // Rechecks only when the service is not active and the route label still equals the key
        // this task was created for.
        if (!service.active && service.activeRouteLabel == expectedState) {
          val root = service.findRootNodeOutsidePackage()
          if (root != null && YandexProAccessibilityService.isTaximeterPackage(root.getPackageName())) {
            val nodes = ArrayList<NodeInfoWithBounds>()
            YandexProAccessibilityService.collectNodesWithBounds(root, nodes, 0)
            val trimmed = YandexProAccessibilityService.trimAroundAccept(nodes)
            val parsed = service.stateStore.parseOrder(YandexProAccessibilityService.buildCandidates(trimmed))
            val paidKey = YandexProAccessibilityService.buildParsedKey(parsed)
            // A different order now on screen yields another key, so its facts are not applied.
            if (paidKey == expectedState) {
              val routeChanged = service.applyPriceFacts(parsed)
              FileLogger.debug("YaProAccessibility", "paid_pickup_quick_recheck marker=" + parsed.paidPickupMarkerSeen + " amount=" + parsed.paidPickupAmount + " source=" + parsed.paidPickupSource + " changed=" + routeChanged)
            }
          }
        }
      }
    }
  }
}
