/*
 * Runs the app's main screen. onCreate binds views, wires every control to a
 * MainActivityClickListener, restores the saved city and minimum tariff, asks for location and
 * notification permissions, and draws the service status. The shared fields cityName, applying,
 * pendingAlert and referralCode are read back by updateStatusUi, the city and summary labels, and
 * the referral helpers. Lifecycle callbacks pass start, stop, save and destroy on to the
 * home-location map controller, which exists only in the full UI. Background work runs in a
 * main-thread coroutine scope that onDestroy cancels. Permission results feed back into detectCity
 * and the push bridge sync.
 */
package ru.s8.price

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText

import java.io.ByteArrayOutputStream
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import app.pricing.ActionReceiver
import app.pricing.CityContextStore
import app.pricing.DeferredAction
import app.pricing.DetectCityCoroutine
import app.pricing.LocationFixLoader
import app.pricing.MainActivityClickListener
import app.pricing.MainActivityTask
import app.pricing.ReferralCheckCoroutine
import app.pricing.RouteLoader
import app.pricing.ServicePollTask
import app.pricing.SubscriptionCheckCoroutine
import app.pricing.TariffSelectListener
import app.pricing.BackendAdapter

import app.webview.YandexWebViewRouter

import app.health.HealthEvents

import app.location.HomeLocationController

import app.push.rustore.PushBridgeProvider

import accessibility.screen.AccessibilityServiceTracker
import accessibility.screen.ConnectionState

import app.fare.FareCalculator

import app.update.UpdatePrompter

import androidx.appcompat.app.AppCompatActivity

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import android.util.TypedValue
import androidx.core.widget.TextViewCompat
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull

import ru.landador.service.YandexProAccessibilityService

class MainActivity : AppCompatActivity() {

  /**
   * Holds the one pending ServicePollTask so that scheduleRefresh can replace it and onDestroy can
   * drop it. It is null before the first schedule and again after destroy.
   */
  var pollRunnable: ServicePollTask? = null
  /** Posts the ServicePollTask; only the handler that posted a task can remove it. */
  private val pollHandler = Handler(Looper.getMainLooper())

  /**
   * This is a constant true, so every branch on it takes the full layout, theme, status card and
   * map path. The other branches run only if this value is changed.
   */
  val _showFullUi = true
  /** Whether the full UI shows ([_showFullUi]); SwitchRunnable reads it. */
  val showFullUi: Boolean get() = _showFullUi

  /**
   * The lateinit views are assigned in onCreate. Reading one before its findViewById call throws
   * UninitializedPropertyAccessException.
   */
  lateinit var btnStartService: Button
  lateinit var btnStopService: Button
  lateinit var btnDetectCity: Button
  lateinit var tvCity: TextView
  lateinit var btnSetup: Button
  lateinit var cardStatus: MaterialCardView
  lateinit var statusIndicator: MaterialCardView
  lateinit var tvStatus: TextView
  /**
   * This is assigned later in onCreate than tvCity. updateLocationSummary therefore checks
   * isInitialized before reading it.
   */
  lateinit var autoMinTariff: AutoCompleteTextView

  /**
   * These are nullable and used with safe calls, so a layout without these ids still works.
   */
  var tvActionHint: TextView? = null
  var tvLocationSummary: TextView? = null

  /**
   * This is created only when _showFullUi is set. Every lifecycle callback reaches it through
   * ?.let, so it is skipped when it is null.
   */
  var mapHelper: HomeLocationController? = null

  // Referral
  lateinit var tvReferralCode: TextView
  lateinit var tvReferralStats: TextView
  lateinit var tvFooter: TextView
  lateinit var layoutEnterCode: View
  lateinit var etReferralCode: TextInputEditText
  lateinit var btnReferralApply: MaterialButton
  lateinit var tvReferralApplyResult: TextView
  /**
   * copyReferralCode reads this and does nothing while it is blank.
   */
  var referralCode: String = ""
  /**
   * Read by updateStatusUi: while it is true, the start button stays disabled and the status shows
   * the starting or warning state.
   */
  var applying = false
  /**
   * When this is set and no price is present, updateStatusUi shows the action_hint_paybtn text in
   * the error colour.
   */
  var pendingAlert: Boolean = false

  /**
   * A blank value shows the city_empty string. onCreate and onResume overwrite it from
   * CityContextStore, so a value set in memory in between lasts only until the next resume.
   */
  var cityName: String = ""
  var storeUrl = "https://apps.rustore.ru/app/ru.s8.price"
  /**
   * Uses the main dispatcher, so launched coroutines may touch views directly. It is cancelled in
   * onDestroy, which ends work started in onCreate and onResume.
   */
  val scope = CoroutineScope(
    Dispatchers.Main + SupervisorJob()
  )

  // BroadcastReceiver for overlay state changes
  val overlayReceiver = ActionReceiver(this, 0)

  companion object {
    const val DEFAULT_MODE = 0
  }

  /**
   * Re-enables the refresh button that detectCity disabled. It keeps fallbackCity in memory only
   * and does not write it to CityContextStore. Example: with a fallback of "" the label shows
   * city_empty and a long toast asks the user to enable location. With a non-blank fallback the
   * label keeps that city and a short toast is shown.
   */
  fun onCityDetectFailed(fallbackCity: String, reason: String) {
    btnDetectCity.isEnabled = true
    cityName = fallbackCity
    if (fallbackCity.isNotBlank()) {
      tvCity.text = formatCity(fallbackCity)
      Toast.makeText(
        this,
        "Не удалось обновить город ($reason). Оставлен $fallbackCity.",
        Toast.LENGTH_SHORT
      ).show()
    } else {
      tvCity.text = getString(R.string.city_empty)
      Toast.makeText(
        this,
        "Не удалось определить город ($reason). Включите геолокацию и нажмите ⟳.",
        Toast.LENGTH_LONG
      ).show()
    }
    updateLocationSummary()
  }

  // Returns a recent (< 60 s) last known location, otherwise waits up to 15 s for a fresh fix.
  suspend fun getRecentLocation(): Location? {
    // Returning early without any location permission keeps the calls below from throwing
    // SecurityException. One of fine or coarse is enough to continue.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
      ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
    ) {
      return null
    }
    val manager = getSystemService("location") as LocationManager
    // Tries the providers in order gps, then network, then passive, and takes the first non-null
    // fix.
    val lastKnownLocation = manager.getLastKnownLocation("gps")
      ?: manager.getLastKnownLocation("network")
      ?: manager.getLastKnownLocation("passive")
    // Example: a fix taken 45 s ago passes, because 45000 < 60000, and is returned. A fix 90 s
    // old, or no fix at all, falls through to the wait below.
    if (lastKnownLocation != null && System.currentTimeMillis() - lastKnownLocation.time < 60000L) {
      return lastKnownLocation
    }
    // The result of this call goes back unchanged, so callers get null both here and when
    // permission is missing.
    return withTimeoutOrNull(15000L, LocationFixLoader(manager))
  }

  /**
   * Matches by substring on the lowercased manufacturer, so names such as "Redmi" or "POCO" also
   * count. In this class it only decides whether updateStatusUi requires the draw-over-apps
   * permission.
   */
  fun isXiaomiDevice(): Boolean {
    val manufacturer = Build.MANUFACTURER.lowercase(Locale.ROOT)
    return manufacturer.contains("xiaomi") || manufacturer.contains("redmi") || manufacturer.contains("poco")
  }

  /**
   * previousCity is captured before the label changes, so DetectCityCoroutine can fall back to it.
   * The button stays disabled until the coroutine ends, and onCityDetectFailed re-enables it on
   * failure.
   */
  fun detectCity() {
    val previousCity = cityName
    tvCity.text = getString(R.string.city_detecting)
    btnDetectCity.isEnabled = false
    scope.launch(block = DetectCityCoroutine(this, previousCity))
  }

  /**
   * If no app can handle the VIEW intent, startActivity throws. The catch turns that into the
   * error_open_link toast instead of a crash.
   */
  fun openTelegram() {
    try {
      startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://t.me/example_channel")))
    } catch (e: Exception) {
      Toast.makeText(this, getString(R.string.error_open_link), Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * The theme must be set before super.onCreate and setContentView, or the layout inflates with
   * the manifest theme.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    if (_showFullUi) setTheme(R.style.Theme_S8_Builtin_Main)
    super.onCreate(savedInstanceState)

    setContentView(if (_showFullUi) R.layout.activity_main else R.layout.activity_activity_main)

    btnStartService = findViewById(R.id.btnStartService)
    btnStopService = findViewById(R.id.btnStopService)
    btnDetectCity = findViewById(R.id.btnDetectCity)
    tvCity = findViewById(R.id.tvCity)
    btnSetup = findViewById(R.id.btnSetup)
    cardStatus = findViewById(R.id.cardStatus)
    statusIndicator = findViewById(R.id.statusIndicator)
    tvStatus = findViewById(R.id.tvStatus)
    tvActionHint = findViewById(R.id.tvActionHint)
    tvLocationSummary = findViewById(R.id.tvLocationSummary)

    val tvSubtitle = findViewById<TextView?>(R.id.tvSubtitle)
    tvSubtitle?.text = getString(if (_showFullUi) R.string.subtitle_full else R.string.subtitle)

    // Button listeners
    btnStartService.setOnClickListener(MainActivityClickListener(this, 12))
    btnStopService.setOnClickListener(MainActivityClickListener(this, 3))
    btnDetectCity.setOnClickListener(MainActivityClickListener(this, 4))
    btnSetup.setOnClickListener(MainActivityClickListener(this, 5))

    if (_showFullUi) {
      val setupCard = findViewById<View>(R.id.cardStatus)
      setupCard.setOnClickListener(MainActivityClickListener(this, 6))

      val tariffCard = findViewById<View>(R.id.cardTariffSelector)
      tariffCard.setOnClickListener(MainActivityClickListener(this, 7))

      val cardLink = findViewById<View>(R.id.cardLink)
      cardLink.setOnClickListener(MainActivityClickListener(this, 8))

      val locationPrimary = findViewById<View>(R.id.btnLocationPrimary)
      locationPrimary.setOnClickListener(MainActivityClickListener(this, 9))

      // Responsive: stack buttons vertically on narrow screens (< 340dp)
      val isNarrow = resources.configuration.screenWidthDp < 340
      // Example: at screenWidthDp 320 the location buttons are stacked. Both take full width at
      // button_min_height, and the second gets a padding_small top margin so they do not touch. At
      // 340 dp and above the layout is left as inflated.
      if (isNarrow) {
        val buttonsLayout = findViewById<LinearLayout>(R.id.locationButtonsLayout)
        buttonsLayout.orientation = LinearLayout.VERTICAL
        // Make each button full-width
        val btnPrimary = findViewById<View>(R.id.btnLocationPrimary)
        val lp = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          resources.getDimensionPixelSize(R.dimen.button_min_height)
        )
        btnPrimary.layoutParams = lp
        val btnSecondary = findViewById<View>(R.id.btnLocationSecondary)
        val lp2 = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          resources.getDimensionPixelSize(R.dimen.button_min_height)
        )
        lp2.topMargin = resources.getDimensionPixelSize(R.dimen.padding_small)
        btnSecondary.layoutParams = lp2
      }

      val tvAppName = findViewById<TextView?>(R.id.tvAppName)
      if (tvAppName != null) {
        val title = getString(R.string.app_name)
        // setSpan with range 0..2 requires app_name to have at least two characters, or it throws
        // IndexOutOfBoundsException.
        val spannable = SpannableString(title)
        // Accent color on the first two characters of the title
        spannable.setSpan(
          ForegroundColorSpan(getColor(R.color.accent)),
          0, 2, 0
        )
        tvAppName.text = spannable
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvAppName, 16, 25, 1, TypedValue.COMPLEX_UNIT_SP)
      }
    }

    // Referral card
    val cardReferral = findViewById<View?>(R.id.cardReferral)
    // The referral card and Telegram button are looked up as nullable, so their listeners are
    // attached only when the layout has them.
    cardReferral?.setOnClickListener(MainActivityClickListener(this, 10))

    val btnTelegram = findViewById<View?>(R.id.btnTelegram)
    btnTelegram?.setOnClickListener(MainActivityClickListener(this, 11))

    tvReferralCode = findViewById(R.id.tvReferralCode)
    tvReferralStats = findViewById(R.id.tvReferralStats)
    tvFooter = findViewById(R.id.tvFooter)
    layoutEnterCode = findViewById(R.id.layoutEnterCode)
    etReferralCode = findViewById(R.id.etReferralCode)
    btnReferralApply = findViewById(R.id.btnReferralApply)
    tvReferralApplyResult = findViewById(R.id.tvReferralApplyResult)

    // In the full UI the code entry row starts hidden. Otherwise it is shown.
    layoutEnterCode.visibility = if (_showFullUi) View.GONE else View.VISIBLE

    val btnWelcome = findViewById<MaterialButton?>(R.id.btnWelcome)
    btnWelcome?.setOnClickListener(MainActivityClickListener(this, 13))

    findViewById<View>(R.id.btnLocationSecondary).setOnClickListener(MainActivityClickListener(this, 14))

    tvReferralCode.setOnClickListener(MainActivityClickListener(this, 15))

    btnReferralApply.setOnClickListener(MainActivityClickListener(this, 16))

    // Restore the last detected city
    cityName = CityContextStore.load(this).city
    updateCityLabel()

    // Load min tariff
    autoMinTariff = findViewById(R.id.autoMinTariff)
    // Falls back to "econom" both when the key is absent and when the stored value is null.
    // FareCalculator.defaultTariff gets the stored key before the dropdown is built.
    val prefs = getSharedPreferences("s8_prefs", android.content.Context.MODE_PRIVATE)
    val minTariff = prefs.getString("min_tariff_class", "econom") ?: "econom"
    FareCalculator.defaultTariff = minTariff
    // Each pair is a stored key and its shown label. The list order is the dropdown order, and
    // TariffSelectListener receives the same list, so positions and pairs stay aligned.
    val allTariffs = arrayOf(
      Pair("econom", "Эконом"),
      Pair("business", "Комфорт"),
      Pair("comfortplus", "Комфорт+"),
      Pair("vip", "Бизнес"),
      Pair("ultimate", "Премьер"),
    ).toList()
    val labels = allTariffs.map { it.second }
    val adapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, labels)
    autoMinTariff.setAdapter(adapter)
    // Example: a stored "vip" shows "Бизнес". An unknown key falls back to the first label,
    // "Эконом", while FareCalculator.defaultTariff still holds that unknown key.
    val dropdownDisplay = allTariffs.find { it.first == minTariff }?.second ?: allTariffs.first().second
    // Passing false sets the text without running the adapter filter, so the dropdown does not
    // open while it is being filled.
    autoMinTariff.setText(dropdownDisplay, false)
    autoMinTariff.setOnItemClickListener(TariffSelectListener(allTariffs, this))

    // Mode/tariff dropdown listeners (full flavor only)
    if (_showFullUi) {
      val modeSelectorCard = findViewById<View>(R.id.cardModeSelector)
      modeSelectorCard.setOnClickListener(MainActivityClickListener(this, 0))

      autoMinTariff.setOnClickListener(MainActivityClickListener(this, 1))

      val btnStopPrice = findViewById<View>(R.id.btnStopPrice)
      btnStopPrice.setOnClickListener(MainActivityClickListener(this, 2))

      // Now that autoMinTariff is set, the summary is rebuilt to include the tariff label.
      updateLocationSummary()
    }

    val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
    toolbar.inflateMenu(R.menu.menu_main)
    if (_showFullUi) {
      val menu = toolbar.menu
      // The full UI drops the support item right after inflating the menu.
      menu.removeItem(R.id.action_support)
    }
    toolbar.setOnMenuItemClickListener(BackendAdapter(this, 0))

    if (_showFullUi) {
      ActivityCompat.requireViewById<View>(this, R.id.mapView)
      // savedInstanceState is passed on. After recreation it carries the maplibre_ values written
      // by onSaveInstanceState.
      mapHelper = HomeLocationController(this, savedInstanceState, DeferredAction(this, 0))
    }

    // Register BroadcastReceiver for overlay state changes
    val filter = IntentFilter("ru.s8.price.OVERLAY_STATE_CHANGED")
    ContextCompat.registerReceiver(this, overlayReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

    // Draws the status once before any permission dialog appears.
    updateStatusUi()
    // requestLocationPermission returns true when it opened a dialog, and then the notification
    // request is not made here. Either way, onResume calls requestNotificationPermission again.
    if (!requestLocationPermission()) {
      requestNotificationPermission()
    }
    // Detect the city right away when location permission is already granted
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED ||
      ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED
    ) {
      detectCity()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Code 100 matches requestLocationPermission. Any single grant is enough, and the break stops
    // detectCity from running twice when fine and coarse are both granted. Example: fine denied
    // and coarse granted still triggers exactly one detection.
    if (requestCode == 100) {
      for (result in grantResults) {
        if (result == PackageManager.PERMISSION_GRANTED) {
          detectCity()
          mapHelper?.let {
            it.restartUpdates()
          }
          break
        }
      }
      // Posted 350 ms after every code-100 result, whether or not anything was granted.
      Handler(Looper.getMainLooper()).postDelayed(MainActivityTask(this, 0), 350)
    }
    // Code 101 matches requestNotificationPermission. An empty result array, such as a cancelled
    // dialog, leaves granted false and is logged as denied. The bridge is synced whatever the
    // outcome.
    if (requestCode == 101) {
      var granted = false
      for (result in grantResults) {
        if (result == PackageManager.PERMISSION_GRANTED) {
          granted = true
          break
        }
      }
      HealthEvents.logEvent(
        this,
        "push_permission",
        "rustore_push",
        if (granted) "notification_permission_granted" else "notification_permission_denied",
        emptyMap(),
      )
      PushBridgeProvider.syncBridge(this)
    }
  }

  /**
   * Every resume re-runs the notification check, the update check, the city reload, the
   * subscription check and the route load. Each coroutine is launched again on each resume.
   */
  override fun onResume() {
    super.onResume()
    this.mapHelper?.let {
      it.mapView.onResume()
      it.restartUpdates()
    }
    requestNotificationPermission()
    // This runs even when requestNotificationPermission has just synced, so the bridge sync is
    // called more than once per resume.
    PushBridgeProvider.syncBridge(this)

    UpdatePrompter.checkForUpdates(this, scope, false)

    // Reloads the stored city so a change saved while the activity was in the background appears
    // on return.
    cityName = CityContextStore.load(this).city
    updateCityLabel()

    // Re-sync overlay after returning to the app
    val tracker = AccessibilityServiceTracker.currentStatus(this)
    // The overlay is shown only when the service is connected, no connection is pending and the
    // service is not paused.
    if (tracker.isConnected() && !YandexProAccessibilityService.connectionPending
      && !YandexProAccessibilityService.paused
    ) {
      YandexProAccessibilityService.OverlayController.showOverlay(this)
    }

    updateStatusUi()

    scope.launch(block = SubscriptionCheckCoroutine(this))

    val token = getSharedPreferences("s8_auth", android.content.Context.MODE_PRIVATE)
      .getString("access_token", null)
    // The referral check starts only when an access token is stored under s8_auth.
    if (token != null) {
      scope.launch(block = ReferralCheckCoroutine(this, token))
    }

    scope.launch(block = RouteLoader(this))
  }

  /**
   * The map is paused before super.onPause, the reverse of the order used in onResume.
   */
  override fun onPause() {
    this.mapHelper?.let {
      it.mapView.onPause()
    }
    super.onPause()
  }

  /**
   * active is raised before the refresh task is posted. The map view starts here and stops in
   * onStop, once per start and stop pair.
   */
  override fun onStart() {
    super.onStart()
    this.mapHelper?.let {
      it.active = true
      it.mapView.onStart()
      it.restartUpdates()
      // The refresh task posted here is removed in onStop and onDestroy.
      it.handler.post(it.refresh)
    }
  }

  /**
   * Clears active and stops location updates before the map stops. removeUpdates is wrapped in
   * runCatching, so an exception from it, such as a lost permission, does not stop the rest of
   * onStop.
   */
  override fun onStop() {
    this.mapHelper?.let {
      it.active = false
      it.handler.removeCallbacks(it.refresh)
      runCatching { it.locationManager.removeUpdates(it.locationListener) }
      it.mapView.onStop()
    }
    super.onStop()
  }

  /**
   * The map view writes its maplibre_ state only when a map object exists. Otherwise the bundle
   * carries no maplibre_ keys, and a missing maplibre_savedState marks that case.
   */
  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    this.mapHelper?.let {
      it.mapView.onSaveInstanceState(outState)
    }
  }

  override fun onLowMemory() {
    super.onLowMemory()
    this.mapHelper?.let {
      it.mapView.onLowMemory()
    }
  }

  /**
   * The poll task is removed and the map controller is marked destroyed before super.onDestroy.
   * After that the overlay receiver is unregistered and the scope is cancelled, so no launched
   * coroutine outlives the activity.
   */
  override fun onDestroy() {
    pollRunnable?.let {
      pollHandler.removeCallbacks(it)
    }
    pollRunnable = null
    this.mapHelper?.let {
      it.destroyed = true
      it.handler.removeCallbacks(it.refresh)
      runCatching { it.locationManager.removeUpdates(it.locationListener) }
      it.mapView.onDestroy()
    }
    super.onDestroy()
    unregisterReceiver(overlayReceiver)
    scope.cancel()
  }

  /**
   * Any previous task is removed before a new one is stored. The ServicePollTask gets the
   * elapsedRealtime at scheduling time and the handler that posted it, and first runs 500 ms
   * later.
   */
  fun scheduleRefresh() {
    val handler = pollHandler
    pollRunnable?.let {
      handler.removeCallbacks(it)
    }
    val task = ServicePollTask(this, android.os.SystemClock.elapsedRealtime(), handler)
    pollRunnable = task
    handler.postDelayed(task, 500)
  }

  /**
   * Requests only the permissions still missing, under code 100. Example: with coarse granted and
   * fine missing, only fine is requested and the method returns true. With both granted, no dialog
   * opens and it returns false.
   */
  fun requestLocationPermission(): Boolean {
    val permissions = mutableListOf<String>()
    if (ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      permissions += Manifest.permission.ACCESS_FINE_LOCATION
    }
    if (ActivityCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_COARSE_LOCATION
      ) != PackageManager.PERMISSION_GRANTED
    ) {
      permissions += Manifest.permission.ACCESS_COARSE_LOCATION
    }
    if (permissions.isNotEmpty()) {
      ActivityCompat.requestPermissions(
        this,
        permissions.toTypedArray(),
        100
      )
      return true
    }
    return false
  }

  /**
   * Below API 33 there is no runtime POST_NOTIFICATIONS permission, so the bridge syncs at once.
   * When a dialog opens, the sync instead happens in onRequestPermissionsResult for code 101.
   */
  fun requestNotificationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      PushBridgeProvider.syncBridge(this)
      return
    }
    if (ActivityCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS")
      == PackageManager.PERMISSION_GRANTED
    ) {
      PushBridgeProvider.syncBridge(this)
      return
    }
    ActivityCompat.requestPermissions(this, arrayOf("android.permission.POST_NOTIFICATIONS"), 101)
  }

  /**
   * The result text is coloured error or success, and the view is made visible. It stays visible
   * until something else hides it.
   */
  fun showReferralResult(text: String, isError: Boolean) {
    tvReferralApplyResult.text = text
    tvReferralApplyResult.setTextColor(
      getColor(if (isError) R.color.error else R.color.success)
    )
    tvReferralApplyResult.visibility = View.VISIBLE
  }

  fun updateCityLabel() {
    tvCity.text = if (cityName.isBlank()) getString(R.string.city_empty) else formatCity(cityName)
    updateLocationSummary()
  }

  /**
   * Example: city "Казань" with tariff "Эконом" gives "Казань · Эконом". A blank tariff, including
   * before the dropdown is set, is filtered out, leaving only the city or the city_empty text.
   */
  fun updateLocationSummary() {
    val city = if (cityName.isBlank()) getString(R.string.city_empty) else cityName
    val tariff = if (::autoMinTariff.isInitialized) autoMinTariff.text.toString() else ""
    tvLocationSummary?.text = listOf(city, tariff)
      .filter { it.isNotBlank() }
      .joinToString(" · ")
  }

  /**
   * In the full UI, problemRes takes the first matching problem in this order: service not
   * enabled, connection disconnected or stale, no location permission, then a Xiaomi-family device
   * without the draw-over-apps permission. Outside the full UI it is always null.
   */
  fun updateStatusUi() {
    val state = AccessibilityServiceTracker.currentStatus(this)
    val serviceRunning = state.isConnected() && !YandexProAccessibilityService.paused
    val hasPrice = YandexWebViewRouter.hasPrice()
    val problemRes: Int? =
      if (!_showFullUi) {
        null
      } else when {
        !state.accessibilityEnabled -> R.string.status_permission_missing
        state.status == ConnectionState.ENABLED_DISCONNECTED || state.status == ConnectionState.STALE -> R.string.status_recovering
        ActivityCompat.checkSelfPermission(
          this,
          Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED &&
          ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
          ) != PackageManager.PERMISSION_GRANTED -> R.string.status_location_missing
        isXiaomiDevice() && !Settings.canDrawOverlays(this) -> R.string.status_overlay_missing
        else -> null
      }

    // Start is disabled while the service runs, while applying is set, and during CONNECTING.
    // Disabled buttons are drawn at half opacity.
    btnStartService.isEnabled = !serviceRunning && !applying
        && state.status != ConnectionState.CONNECTING
    btnStopService.isEnabled = serviceRunning
    btnStartService.alpha = if (btnStartService.isEnabled) 1f else 0.5f
    btnStopService.alpha = if (btnStopService.isEnabled) 1f else 0.5f
    if (_showFullUi) {
      // In full UI show only the action button relevant to current state.
      btnStartService.visibility = if (serviceRunning) View.GONE else View.VISIBLE
      btnStopService.visibility = if (serviceRunning) View.VISIBLE else View.GONE
      tvActionHint?.setText(
        when {
          serviceRunning -> R.string.action_hint_stop
          problemRes != null -> R.string.action_hint_settings
          else -> R.string.action_hint_start
        },
      )
      cardStatus.visibility = if (problemRes != null) View.VISIBLE else View.GONE
    }

    // The first matching row wins. In the full UI the disconnected and stale states are already
    // caught by problemRes, so the status_reconnecting row is reached only when _showFullUi is
    // false. Example: running with a price and no problem gives success and status_running.
    val (colorRes, textRes) =
      when {
        problemRes != null -> R.color.error to problemRes
        state.status == ConnectionState.CONNECTING -> R.color.warning to R.string.status_connecting
        state.status == ConnectionState.STALE || state.status == ConnectionState.ENABLED_DISCONNECTED -> R.color.error to R.string.status_reconnecting
        serviceRunning && hasPrice -> R.color.success to R.string.status_running
        serviceRunning && applying -> R.color.warning to R.string.status_starting
        serviceRunning && pendingAlert && !hasPrice -> R.color.error to R.string.action_hint_paybtn
        !serviceRunning && pendingAlert -> R.color.error to R.string.action_hint_paybtn
        !serviceRunning && applying -> R.color.warning to R.string.status_starting
        else -> R.color.error to (if (_showFullUi) R.string.status_stopped_mvp else R.string.status_stopped)
      }

    // finalColorRes differs from colorRes only while the service runs. The indicator animates to
    // colorRes, while btnSetup's text animates to newBgColor.
    val finalColorRes = if (serviceRunning) R.color.indicator_running_bg else colorRes

    // The current colour is read before the animators start, so each transition begins from what
    // is on screen.
    val oldBgColor = statusIndicator.cardBackgroundColor.defaultColor
    val newBgColor = getColor(finalColorRes)

    // The entry card uses the plain surface colour outside the full UI. Otherwise it takes the
    // error tint for problems, the success tint when running with a price, the warning tint while
    // connecting or applying, and the error tint in all other cases.
    val entryCardRes =
      if (!_showFullUi) {
        R.color.surface_variant
      } else if (problemRes != null) {
        R.color.error_tint
      } else if (serviceRunning && hasPrice) {
        R.color.success_tint
      } else if (state.status == ConnectionState.CONNECTING || applying) {
        R.color.warning_tint
      } else {
        R.color.error_tint
      }
    cardStatus.setCardBackgroundColor(getColor(entryCardRes))

    if (_showFullUi) {
      (btnSetup as? MaterialButton)?.iconTint = ColorStateList.valueOf(getColor(colorRes))
    }

    // Each call starts fresh 400 ms animators. Earlier ones are not cancelled.
    ValueAnimator.ofObject(ArgbEvaluator(), oldBgColor, getColor(colorRes)).apply {
      duration = 400
      addUpdateListener { animation -> this@MainActivity.statusIndicator.setCardBackgroundColor(animation.animatedValue as Int) }
      start()
    }

    tvStatus.text = getString(textRes)
    tvStatus.setTextColor(getColor(colorRes))

    ValueAnimator.ofObject(ArgbEvaluator(), btnSetup.currentTextColor, newBgColor).apply { 
      duration = 400
      addUpdateListener { animation -> this@MainActivity.btnSetup.setTextColor(animation.animatedValue as Int) }
      start()
    }
  }

  /**
   * Outside the full UI the city is wrapped in the location_prefix string. In the full UI it is
   * shown as is.
   */
  fun formatCity(city: String): String =
    if (!_showFullUi) {
      getString(R.string.location_prefix, city)
    } else {
      city
    }

  /**
   * Returns quietly when there is no code. Any exception from the clipboard is swallowed, so no
   * toast appears in that case.
   */
  fun copyReferralCode() {
    if (referralCode.isBlank()) return
    val code = referralCode
    try {
      val clipboard = getSystemService("clipboard") as ClipboardManager
      clipboard.setPrimaryClip(ClipData.newPlainText("S8 код", code))
      Toast.makeText(this, "Код скопирован", Toast.LENGTH_SHORT).show()
    } catch (ignored: Exception) {
    }
  }
}
