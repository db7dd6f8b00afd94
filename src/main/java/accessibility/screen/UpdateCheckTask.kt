/*
 * One Runnable does one of three UI jobs chosen by kind, and target, data, manual and extra are
 * read differently for each kind. Kind 0 shows a pending request in the order overlay and fills
 * its price from the first usable of three quotes. Kind 1 reacts to an update check result. Any
 * other kind shows an update from UpdateInfo plus optional JSON. The casts in run rely on the
 * field types set by the matching constructor.
 */
package accessibility.screen

import android.view.View
import android.widget.Toast
import app.pricing2.RideUtils.Companion.resolveCurrency
import app.pricing.FileLogger
import androidx.appcompat.app.AppCompatActivity
import app.update.UpToDate
import app.update.UpdateAvailable
import app.update.UpdateCheckResult
import app.update.UpdateFlowLauncher
import app.update.UpdateInfo
import app.update.UpdatePrompter
import app.update.UpdateSnackbarAction
import app.update.UpdateUnavailable
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.s8.price.R
import ru.landador.service.OrderOverlay
import ru.landador.service.YandexProAccessibilityService
import ru.landador.service.YandexProAccessibilityService.Companion.PendingRequest

/** kind 0 — показ ожидающей проверки в оверлее; 1 — обработка результата проверки обновлений в RuStore; иначе — показ обновления по данным JSON. */
class UpdateCheckTask private constructor(val kind: Int, val target: Any, val data: Any?, val manual: Boolean, val extra: Any?) : Runnable {
  /**
   * For kind 1, data must be an UpdateCheckResult and extra a CoroutineScope. For any other
   * non-zero kind, data is a JSONObject or null and extra an UpdateInfo.
   */
  constructor(activity: AppCompatActivity, data: Any?, extra: Any?, manual: Boolean, kind: Int) : this(kind, activity, data, manual, extra)
  /**
   * This form always uses kind 0 and stores topRated in the manual field, which run passes on as
   * topRated.
   */
  constructor(overlay: OrderOverlay, pending: PendingRequest, topRated: Boolean, service: YandexProAccessibilityService) : this(0, overlay, pending, topRated, service)

  override fun run() {
    when (kind) {
      0 -> {
        val pr = data as PendingRequest
        val overlay = target as OrderOverlay
        overlay.onOrderDetected(
          from = pr.pointA,
          to = pr.pointB,
          markup = pr.markup,
          tariff = pr.tariff,
          city = pr.city,
          pickupDistance = pr.pickupDistance,
          pickupDuration = pr.pickupDuration,
          hasPickupInfo = pr.hasPickupInfo,
          vehicleTypes = pr.vehicleTypes,
          waypoint = pr.waypoint,
          topRated = manual,
        )
        val service = extra as YandexProAccessibilityService
        // Первой подходящей из трёх цен заполняется расчёт в оверлее.
        val routeQuote = pr.routeQuote
        // The route quote wins when it is present and routeTimeMs exceeds 0.5. Time is converted
        // from ms to minutes, so 900000 ms gives 15.0.
        if (routeQuote != null && pr.routeTimeMs > 0.5) {
          // Only the currency symbol is replaced, with the one resolved for the request's city;
          // the rest of routeQuote is kept.
          overlay.onPriceCalculated(routeQuote.copy(currencySymbol = resolveCurrency(service, pr.city).symbol), pr.routeDistance, pr.routeTimeMs / 60_000.0)
        } else if (pr.wvPrice > 0.5 && pr.wvPriceText.length > 0) {
          // The wvPrice branch runs only when the route quote is unusable. A null quote posts
          // nothing and does not fall through to altPrice.
          val quote = YandexProAccessibilityService.buildQuote(service, pr, pr.wvPrice, pr.wvTimeMs)
          if (quote != null) overlay.onPriceCalculated(quote, pr.wvPrice, pr.wvTimeMs)
        } else if (pr.altPrice > 0.5 && pr.altPriceText.length > 0) {
          val quote = YandexProAccessibilityService.buildQuote(service, pr, pr.altPrice, pr.altTimeMs)
          if (quote != null) overlay.onPriceCalculated(quote, pr.altPrice, pr.altTimeMs)
        }
      }
      1 -> {
        val activity = target as AppCompatActivity
        // A result that arrives after the activity is finishing or destroyed is dropped, with no
        // toast and no update flow.
        if (activity.isFinishing || activity.isDestroyed) return
        val result = data as UpdateCheckResult
        when (result) {
          is UpdateAvailable -> {
            FileLogger.debug("Updates", "rustore_update_available code=${result.info.versionCode}")
            (extra as CoroutineScope).launch { UpdateFlowLauncher.start(activity, result.info, manual) }
          }

          UpToDate -> {
            FileLogger.debug("Updates", "rustore_up_to_date")
            // Сообщение показывается только при ручной проверке
            if (manual) Toast.makeText(activity, R.string.update_up_to_date, Toast.LENGTH_SHORT).show()
          }

          is UpdateUnavailable -> {
            // The unavailable reason is always logged, but the long toast appears only for a
            // manual check.
            FileLogger.warning("Updates", "rustore_check_unavailable reason=${result.reason}")
            if (manual) Toast.makeText(activity, R.string.update_unavailable, Toast.LENGTH_LONG).show()
          }
        }
      }

      else -> {
        val host = target as AppCompatActivity
        if (host.isFinishing || host.isDestroyed) return
        run {
          // A missing versionCode, or null data, gives -1, so the JSON then applies only to an
          // UpdateInfo whose versionCode is also -1.
          val json0 = data as JSONObject?
          val jsonVc = json0?.optLong("versionCode", -1L) ?: -1L
          val info = extra as UpdateInfo
          // Данные JSON учитываются только при точном совпадении versionCode.
          val json = json0?.takeIf { jsonVc == info.versionCode }
          // critical is true only when matching JSON says so. changelog falls back to
          // info.changelog when the JSON is absent or mismatched, or when its changelog is blank.
          val critical = json?.optBoolean("critical", false) == true
          val changelog = json?.optString("changelog", "")
            ?.takeIf { it.isNotBlank() }
            ?: info.changelog
          if (manual || critical) {
            // Ручная проверка или обязательное обновление открывают полный диалог; необязательное
            // обновление показывается в Snackbar не более одного раза на версию.
            UpdatePrompter.show(host, info, changelog, critical)
          } else if (UpdatePrompter.shown.add(info.versionCode)) {
            // The Snackbar stays until it is dismissed or acted on and is anchored to the
            // activity's content view. The !! throws if that view is missing.
            val snackbar = Snackbar.make(
              host.findViewById<View>(android.R.id.content)!!,
              host.getString(R.string.update_available, info.version),
              Snackbar.LENGTH_INDEFINITE,
            )
            // The action is handled by UpdateSnackbarAction, which gets the same host, info and
            // changelog the dialog path uses.
            snackbar.setAction(snackbar.context.getText(R.string.update_action), UpdateSnackbarAction(host, info, changelog))
            snackbar.show()
          }
        }
      }
    }
  }
}
