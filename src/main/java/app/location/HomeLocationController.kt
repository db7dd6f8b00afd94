/*
 * Shows the device position as a blue dot on a plain grey MapLibre map, with a status line for
 * missing permission, missing position or low accuracy. The constructor builds the MapView and
 * asks for the map asynchronously. MapReadyCallback then stores `map`, places the camera and calls
 * loadStyle. HomeLocationStyler adds the dot source and sets `styleLoaded`. Updates registered by
 * restartUpdates arrive through LocationForwarder in onLocation, which filters each fix, stores
 * it, redraws through refreshDisplay and eases the camera while `followCamera` is set. onLocation
 * and restartUpdates do nothing while `active` is false.
 */
package app.location

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.geo.LocationUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.pricing.GeoMath
import app.tasks.CallbackRunnable
import ru.s8.price.R
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.sources.GeoJsonSource

class HomeLocationController(
  internal val activity: AppCompatActivity,
  savedInstanceState: Bundle?,
  internal val requestLocationPermission: () -> Any?,
) {

  internal var map: MapLibreMap? = null
  /**
   * Cleared by refreshDisplay once the fix it came from is no longer usable, while `lastFix` stays
   * for comparison with the next fix.
   */
  internal var lastPosition: LatLng? = null
  internal var lastFix: LocationFix? = null
  /**
   * Starts true only for a fresh screen, so a restored screen keeps its restored camera instead of
   * jumping to the first fix.
   */
  internal var followCamera: Boolean = savedInstanceState == null
  /**
   * False between loadStyle and HomeLocationStyler; while false, refreshDisplay leaves the status
   * text alone.
   */
  internal var styleLoaded: Boolean = false
  internal val locationManager: LocationManager = activity.getSystemService(LocationManager::class.java)
  internal val statusView: TextView = activity.findViewById(R.id.home_map_status)
  var active: Boolean = false
  var destroyed: Boolean = false
  val handler: Handler = Handler(Looper.getMainLooper())
  internal val refresh: CallbackRunnable = CallbackRunnable(this, 3)
  internal val locationListener = LocationForwarder(this)
  /**
   * Assigned in init, after MapLibre has been initialised.
   */
  internal val mapView: MapView

  init {
    // MapLibre must be initialised before any MapView is created.
    MapLibre.getInstance(activity)
    mapView = MapView(activity)
    activity.findViewById<FrameLayout>(R.id.home_map_wrap).addView(
      mapView,
      FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT),
    )
    // Hand the bundle to the map view only when it holds the map's own saved state.
    mapView.onCreate(
      if (savedInstanceState != null && savedInstanceState.getBoolean("maplibre_savedState")) savedInstanceState else null
    )
    mapView.setOnTouchListener(MapTouchListener(this, 0))
    statusView.setOnClickListener(HomeClickListener(this, 0))
    // Until this callback runs, `map` is null and the map-dependent calls below skip their work.
    val readyCallback = MapReadyCallback(this, savedInstanceState)
    mapView.getMapAsync(readyCallback)
    activity.findViewById<View>(R.id.home_current_location).setOnClickListener(HomeClickListener(this, 1))
    activity.findViewById<View>(R.id.home_zoom_in).setOnClickListener(HomeClickListener(this, 2))
    activity.findViewById<View>(R.id.home_zoom_out).setOnClickListener(HomeClickListener(this, 3))
  }

  internal fun onLocation(location: Location) {
    // Fixes arriving after deactivation or destruction are dropped.
    if (!active || destroyed) return
    val next = LocationFix(
      location.latitude,
      location.longitude,
      location.elapsedRealtimeNanos,
      if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE,
    )
    val previous = lastFix
    // Fix age is measured on the same elapsed-realtime clock the fix was stamped with.
    val nowNanos = SystemClock.elapsedRealtimeNanos()
    if (!LocationUtils.isUsableFix(next.latitude, next.longitude, nowNanos - next.timeNanos, next.accuracy)) {
      return
    }
    // A stored fix that is no longer usable is not compared against, so the new fix simply
    // replaces it.
    if (previous != null) {
      if (LocationUtils.isUsableFix(
          previous.latitude,
          previous.longitude,
          nowNanos - previous.timeNanos,
          previous.accuracy,
        )
      ) {
        val deltaNanos = next.timeNanos - previous.timeNanos
        val distance = GeoMath.distance(previous.latitude, previous.longitude, next.latitude, next.longitude)
        val previousAccuracy = previous.accuracy
        val nextAccuracy = next.accuracy
        // Skip implausible jumps and fixes that are neither clearly newer nor more accurate.
        if (distance > max(2.0, abs(deltaNanos) / 1E9 * 0.06 + (previousAccuracy + nextAccuracy) / 500.0) ||
          deltaNanos <= 15_000_000_000L &&
          (deltaNanos < -15_000_000_000L ||
            !(nextAccuracy < previousAccuracy) && (nextAccuracy != previousAccuracy || deltaNanos <= 0L))
        ) {
          return
        }
      }
    }
    lastFix = next
    lastPosition = LatLng(location.latitude, location.longitude)
    refreshDisplay()
    if (followCamera) {
      val currentMap = map
      if (currentMap != null) {
        // Set just above, so never null here.
        val target = lastPosition!!
        val currentZoom = map?.cameraPosition?.zoom ?: 0.0
        currentMap.easeCamera(
          CameraUpdateFactory.newCameraPosition(
            CameraPosition.Builder()
              .target(target)
              .zoom(max(currentZoom, 13.0))
              .build(),
          ),
        )
      }
    }
  }

  /**
   * Either fine or coarse permission is enough to show a position.
   */
  internal fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED ||
      ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED

  internal fun loadStyle() {
    // Does nothing before the map is ready or after destruction.
    val currentMap = map ?: return
    if (destroyed) return
    // Cleared so status messages wait until the new style has its dot layer.
    styleLoaded = false
    statusView.setText(R.string.home_map_loading)
    statusView.visibility = View.VISIBLE
    currentMap.setStyle(Style.Builder().fromJson(PLAIN_STYLE), HomeLocationStyler(this))
  }

  fun refreshDisplay() {
    lastFix?.let { fix ->
      if (!LocationUtils.isUsableFix(
          fix.latitude,
          fix.longitude,
          SystemClock.elapsedRealtimeNanos() - fix.timeNanos,
          fix.accuracy,
        )
      ) {
        lastPosition = null
      }
    }
    val currentPosition = lastPosition
    if (currentPosition == null) {
      (map?.style?.getSource("home-location") as GeoJsonSource?)?.setGeoJson("{\"type\":\"FeatureCollection\",\"features\":[]}")
    } else {
      val coordinates = JSONArray()
        .put(currentPosition.longitude)
        .put(currentPosition.latitude)
      val positionGeometry = JSONObject()
        .put("type", "Point")
        .put("coordinates", coordinates)
      val source = map?.style?.getSource("home-location") as GeoJsonSource?
      if (source != null) {
        val positionFeature = JSONObject()
          .put("type", "Feature")
          .put("geometry", positionGeometry)
          .put("properties", JSONObject())
          .toString()
        source.setGeoJson(positionFeature)
      }
    }
    // The dot is updated first; status text is only managed once the style is loaded.
    if (!styleLoaded) return
    if (!hasLocationPermission()) {
      statusView.setText(R.string.home_map_permission_needed)
    } else if (currentPosition == null) {
      statusView.setText(R.string.home_map_location_needed)
    } else {
      // With a position but no fix, the status is simply hidden.
      val accuracyFix = lastFix ?: run {
        statusView.visibility = View.GONE
        return
      }
      // Accuracy is in metres. For example, 150.7 shows as "150" in the low-accuracy message,
      // while 120 or better hides the status.
      if (accuracyFix.accuracy > 120.0f) {
        statusView.text = activity.getString(
          R.string.home_map_location_low_accuracy,
          accuracyFix.accuracy.toInt(),
        )
      } else {
        statusView.visibility = View.GONE
        return
      }
    }
    statusView.visibility = View.VISIBLE
  }

  internal fun restartUpdates() {
    // Nothing is registered while inactive.
    if (!active) return
    if (!hasLocationPermission()) {
      val listener = locationListener
      // Failures while unregistering are ignored. The fix is then cleared so the display switches
      // to the permission message.
      runCatching {
        locationManager.removeUpdates(listener)
      }
      lastFix = null
      lastPosition = null
      refreshDisplay()
      return
    }
    val listener = locationListener
    runCatching {
      // Unregistering first keeps the single listener from being registered twice on a restart.
      locationManager.removeUpdates(listener)
      val fineGranted = ContextCompat.checkSelfPermission(
        activity,
        Manifest.permission.ACCESS_FINE_LOCATION,
      ) == PackageManager.PERMISSION_GRANTED
      for (provider in locationManager.getProviders(true)) {
        // Network is used whenever it is enabled, GPS only with fine permission.
        if (provider == LocationManager.NETWORK_PROVIDER || fineGranted && provider == LocationManager.GPS_PROVIDER) {
          // The last known fix goes through onLocation, so it passes the same filters as live
          // updates.
          locationManager.getLastKnownLocation(provider)?.let { location ->
            onLocation(location)
          }
          // Asks for updates at most every 15000 ms and 30 m, delivered on the main thread. An
          // exception here ends the loop silently for any remaining providers.
          locationManager.requestLocationUpdates(
            provider,
            15000L,
            30.0f,
            listener,
            Looper.getMainLooper(),
          )
        }
      }
    }
  }

  private companion object {
    /** The plain map style: a grey background, over which the position dot is drawn. */
    const val PLAIN_STYLE =
      "{\"version\":8,\"sources\":{},\"layers\":[{\"id\":\"background\",\"type\":\"background\",\"paint\":{\"background-color\":\"#EDEDED\"}}]}"
  }
}
