/*
 * Shows a floating card above other apps with a detected ride order, its calculated price and a
 * colour-coded verdict. Callers pass order data to onOrderDetected, then a quote to
 * onPriceCalculated, or messages to onPriceError, showStatus and showTransientWarning. Most of
 * these re-post themselves to the main thread through runOnMainThread before they touch views.
 * show() inflates the layout, binds the view fields, adds the window and registers a preference
 * listener; hide() removes the window and clears the references. The priced flag decides whether a
 * message replaces the headline or only appears as a warning beside the kept price.
 */
package ru.landador.service

import app.logging.ErrorLogger
import app.format.PriceFormatter
import app.common.AppUtils
import app.pricing2.RideUtils
import accessibility.screen.Availability
import app.fare.QualityLevel
import app.fare.CalculatedPrice
import app.fare.FareCalculator
import ru.s8.price.R
import ru.s8.price.SettingsActivity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.AutoSizeableTextView
import com.google.android.material.card.MaterialCardView
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

/**
 * Keeps only the application context of ctx, so the card holds no Activity. View fields are
 * non-null only between show() and hide().
 */
class OrderOverlay(ctx: Context) {

    val context: Context = ctx.applicationContext
    /**
     * Bound to the main looper; runOnMainThread posts here when a call arrives from another
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The listener below is registered on these preferences by show() and unregistered by hide(),
     * so it only fires while the card is up.
     */
    private val prefs = context.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)
    /**
     * Ignores which key changed. onPriceCalculated reloads thresholds from SettingsActivity on
     * every call, so replaying the stored quote, distance and duration recolours the card. With no
     * pending quote, nothing happens.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        // Thresholds may have changed: re-evaluate the last quote
        pendingQuote?.let { onPriceCalculated(it, pendingDistance, pendingDuration) }
    }

    // Views
    private var iconView: ImageView? = null
    private var iconDivider: View? = null
    /**
     * Tracked apart from the view, so updateCardWidth can reserve 12dp for the icon. Also compared
     * by setIconVisible to skip repeat animations.
     */
    private var iconVisible = false

    /**
     * Bound by show() from the inflated layout, and most are cleared by hide(). Uses go through
     * safe calls or early returns, so updates made while hidden are skipped.
     */
    private var collapsedContent: View? = null
    private var expandedContent: View? = null
    private var settlementText: TextView? = null
    private var pointAText: TextView? = null
    private var pointBText: TextView? = null
    private var extraRow: View? = null
    private var pointBLabel: TextView? = null
    private var cityBadge: TextView? = null
    private var modifierCard: MaterialCardView? = null
    private var modifierText: TextView? = null
    private var distanceText: TextView? = null
    private var priceText: TextView? = null
    private var statusText: TextView? = null
    private var verdictText: TextView? = null
    private var statusCard: MaterialCardView? = null
    /**
     * The per-km price is written to the view whose id is eta, and the per-hour price to
     * distance_value; the field names describe the content.
     */
    private var pricePerKmText: TextView? = null
    private var pricePerHourText: TextView? = null
    /**
     * Labels beside the per-km and per-hour values. onPriceCalculated fills them with the quote's
     * display currency.
     */
    private var leftText: TextView? = null
    private var rightText: TextView? = null
    private var extrasToggle: TextView? = null
    private var topDivider: View? = null
    private var accentBar: View? = null
    private var extrasContainer: View? = null
    private var extrasLayout: LinearLayout? = null

    // Window management
    var windowManager: WindowManager? = null
    private var overlayView: View? = null
    private var overlayParams: WindowManager.LayoutParams? = null
    /**
     * Volatile because isShowing and isExpanded may be read off the main thread.
     * updateLayoutParams sets attached to false when the window manager rejects an update, and
     * show() then rebuilds the view.
     */
    @Volatile
    private var attached = false
    @Volatile
    private var expanded = false
    /**
     * True from onPriceCalculated until resetPriceFields. While it is true, errors and status
     * messages leave the price on the card.
     */
    private var priced = false

    // Track last known order data for conditional updates
    private var lastPointA = ""
    private var lastPointB = ""
    private var lastWaypoint: String? = null
    private var lastTariffClass = ""
    private var lastPriceModifier = ""
    private var lastCity = ""
    private var lastDistance: Double = -1.0
    private var lastDuration = -1
    private var extras = listOf<String>()

    // Last calculated quote and route
    private var pendingQuote: CalculatedPrice? = null
    private var pendingDistance = 0.0
    private var pendingDuration = 0.0
    /**
     * The quality border colour of the current quote. showStatus reapplies it when the status
     * returns to "Работает".
     */
    private var accentColor: Int? = null

    init {
        val availability = Availability.UNKNOWN
    }

    // ==================== Width management ====================
    private var titleText: TextView? = null
    private var subtitleText: TextView? = null
    private var hintText: TextView? = null
    private var hintContainer: View? = null
    private var loadingView: View? = null

    private var cardView: MaterialCardView? = null
    private var priceLabel: TextView? = null
    private var headerView: View? = null

    /**
     * Sizes the collapsed card to its text. Width is the wider of title and subtitle, plus 26dp,
     * the price label width (40dp before it is measured) and 12dp if the icon shows. That is
     * clamped between 150dp (190dp for the no-connection headline) and the screen minus 16dp. At
     * density 3, with a 300px title, a 200px subtitle, an unmeasured label and no icon: 300 + 78 +
     * 120 = 498px, inside 450..1032.
     */
    fun updateCardWidth() {
        // Expanded mode uses a full-screen width set by toggleExpand or applyExpandedState, so
        // measuring is skipped.
        if (expanded) return
        val title = titleText ?: return
        val subtitle = subtitleText
        val card = cardView ?: return
        val dm = context.resources.displayMetrics
        val d = dm.density
        val tw = title.paint.measureText(title.text?.toString() ?: "")
        val tpw = subtitle?.paint?.measureText(subtitle.text?.toString() ?: "") ?: 0f
        val subW = max(tpw, 0f)
        val priceW = priceLabel?.measuredWidth?.takeIf { it > 0 } ?: (40 * d).toInt()
        val minDp = if (title.text?.toString()?.contains("НЕТ СВЯЗИ", true) == true) 190 else 150
        val minW = (minDp * d).toInt()
        val availScreen = (dm.widthPixels - 16 * d).toInt()
        // If the screen is narrower than the minimum, the upper bound is raised to it, because
        // coerceIn throws when min exceeds max.
        val maxW = if (availScreen < minW) minW else availScreen
        val iconW = if (iconVisible) (12 * d).toInt() else 0
        val padding = (26 * d).toInt() + priceW + iconW
        val targetW = ceil(max(tw, subW) + padding).toInt().coerceIn(minW, maxW)
        // The window width is written here, but it only reaches the window manager through
        // updateLayoutParams in the branch below.
        overlayParams?.width = targetW
        val lp = card.layoutParams as? FrameLayout.LayoutParams
        if (lp != null) {
            // Re-lays out the card only when the width really changed, which avoids a layout pass
            // on every text update.
            if (lp.width != targetW) {
                lp.width = targetW
                lp.leftMargin = 0
                lp.rightMargin = 0
                card.layoutParams = lp
                card.requestLayout()
            }
            // Keeps the right edge on screen after a drag or a widening. coerceAtLeast(0) keeps
            // the range valid when the card is as wide as the screen.
            overlayParams?.let { p -> p.x = p.x.coerceIn(0, (dm.widthPixels - targetW).coerceAtLeast(0)) }
            updateLayoutParams()
        }
    }

    /**
     * Has no main-thread hop of its own; onOrderDetected calls it after its own hop. An empty list
     * only hides the container. Otherwise the chips are rebuilt from scratch, one per entry, in
     * list order.
     */
    fun updateExtras(extras: List<String>) {
        try {
            if (extras.isEmpty()) {
                extrasContainer?.visibility = View.GONE; return
            }
            val layout = extrasLayout ?: return
            layout.removeAllViews()
            for (extra in extras) {
                val codeCard = MaterialCardView(context).apply {
                    setCardBackgroundColor(Color.parseColor("#4A148C")); radius = 12f
                    cardElevation = 0f; strokeColor = Color.TRANSPARENT; strokeWidth = 0
                }
                val tv = TextView(context).apply {
                    setText(extra); setTextColor(Color.WHITE)
                    textSize = 11f; setTypeface(typeface, Typeface.BOLD)
                    letterSpacing = 0.3f; setPadding(24, 8, 24, 8)
                }
                codeCard.addView(tv)
                codeCard.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(6, 0, 0, 0) }
                layout.addView(codeCard)
            }
            extrasContainer?.visibility = View.VISIBLE
        } catch (e: Exception) {
            ErrorLogger.logError("updateExtras crash: ", e.message, "OrderOverlay")
        }
    }

    /**
     * Shows the badge card only for intercity orders. Its text is the tariff's display name,
     * falling back to the raw class when FareCalculator finds no tariff.
     */
    fun setIntercityBadge(tariffClass: String, isIntercity: Boolean) {
        if (!runOnMainThread { setIntercityBadge(tariffClass, isIntercity) }) return
        try {
            if (isIntercity) {
                badgeCard?.visibility = View.VISIBLE
            } else {
                badgeCard?.visibility = View.GONE
            }
            val tariff = FareCalculator.findTariff(tariffClass)
            val displayName = AppUtils.getTariffName(context, tariffClass, tariff?.displayName ?: tariffClass)
            cityBadge?.text = displayName
        } catch (e: Exception) {
            ErrorLogger.logError("updateIntercityBadge crash: ", e.message, "OrderOverlay")
        }
    }

    /**
     * Declared here but bound in show() along with the other views, and cleared in hide().
     */
    private var badgeCard: MaterialCardView? = null

    /**
     * Returns to the unpriced state. The transparent colour clears the status card
     * and accent bar.
     */
    fun resetPriceFields() {
        priced = false
        pendingQuote = null
        pendingDistance = 0.0
        pendingDuration = 0.0
        accentColor = null
        priceText?.text = "—"
        // showStatusLine puts the calculating text in the headline and clears the subtitle; the
        // next line repeats it in the expanded status line.
        showStatusLine(context.getString(R.string.overlay_calculating))
        statusText?.text = context.getString(R.string.overlay_calculating)
        // A zero stroke removes the quality border that onPriceCalculated drew.
        cardView?.strokeWidth = 0
        verdictText?.text = ""
        verdictText?.setTextColor(context.getColor(R.color.interactive))
        statusCard?.setCardBackgroundColor(Color.TRANSPARENT)
        accentBar?.setBackgroundColor(Color.TRANSPARENT)
        pricePerKmText?.text = "—"
        pricePerHourText?.text = "—"
    }

    // ==================== Create / Destroy ====================
    fun show() {
        // When called off the main thread, the call is posted and this invocation returns. The
        // posted copy repeats the checks below.
        if (!runOnMainThread { show() }) return
        if (overlayView != null && attached) return
        // A view that exists but is no longer attached, for example after updateViewLayout failed,
        // is torn down before a fresh one is built.
        if (overlayView != null) hide()

        try {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            // Inflating through a themed wrapper gives the Material views the theme attributes
            // that the bare application context lacks.
            val inflater = LayoutInflater.from(ContextThemeWrapper(context, R.style.Theme_YaReaderAuto_Overlay))
            overlayView = inflater.inflate(R.layout.overlay_layout, null)
            // Keeps accessibility services from reading the card or any of its children.
            overlayView?.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS)
            // The listener only unregisters itself on detach, so it is not held after the view
            // leaves the window.
            overlayView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {}
                override fun onViewDetachedFromWindow(v: View) {
                    v.removeOnAttachStateChangeListener(this)
                }
            })

            val view = overlayView!!
            collapsedContent = view.findViewById(R.id.collapsed_content)
            titleText = view.findViewById(R.id.overlay_text)
            subtitleText = view.findViewById(R.id.overlay_subtitle)
            hintText = view.findViewById(R.id.hint)
            hintContainer = view.findViewById(R.id.hint_container)
            loadingView = view.findViewById(R.id.loading_container)
            cardView = view.findViewById(R.id.card)
            priceLabel = view.findViewById(R.id.price_label)
            headerView = view.findViewById(R.id.header)
            iconView = view.findViewById(R.id.icon)
            iconDivider = view.findViewById(R.id.icon_divider)
            expandedContent = view.findViewById(R.id.expanded_content)
            settlementText = view.findViewById(R.id.settlement)
            pointAText = view.findViewById(R.id.point_a)
            pointBText = view.findViewById(R.id.point_b)
            extraRow = view.findViewById(R.id.extra_row)
            pointBLabel = view.findViewById(R.id.point_b_label)
            cityBadge = view.findViewById(R.id.city_badge)
            modifierCard = view.findViewById(R.id.price_modifier_card)
            modifierText = view.findViewById(R.id.price_modifier)
            badgeCard = view.findViewById(R.id.city_badge_card)
            distanceText = view.findViewById(R.id.distance)
            priceText = view.findViewById(R.id.price)
            statusText = view.findViewById(R.id.status)
            verdictText = view.findViewById(R.id.verdict)
            statusCard = view.findViewById(R.id.status_card)
            pricePerKmText = view.findViewById(R.id.eta)
            pricePerHourText = view.findViewById(R.id.distance_value)
            leftText = view.findViewById(R.id.left_constraint)
            rightText = view.findViewById(R.id.right_constraint)
            extrasToggle = view.findViewById(R.id.extras_toggle)
            topDivider = view.findViewById(R.id.divider)
            accentBar = view.findViewById(R.id.accent_bar)
            extrasContainer = view.findViewById(R.id.extras_container)
            extrasLayout = view.findViewById(R.id.extras_layout)

            settlementText?.text = ""
            modifierCard?.visibility = View.GONE
            modifierText?.text = ""

            // The header and top divider start hidden; no other code here makes them visible.
            headerView?.visibility = View.GONE
            topDivider?.visibility = View.GONE

            // The root's touch listener consumes touches and forwards taps to these views with
            // performClick, so these listeners run through that path.
            priceLabel?.setOnClickListener { toggleExpand() }
            extrasToggle?.setOnClickListener { toggleExpand() }

            // The accessibility overlay type is tried first and only works from an accessibility
            // service. The application overlay type needs the draw-over-apps permission. The first
            // type the window manager accepts is kept.
            val overlayTypes = intArrayOf(
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            )
            var params: WindowManager.LayoutParams? = null
            for (type in overlayTypes) {
                // NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the card reach the app
                // below and never takes keyboard focus. TOP|START makes x and y pixel offsets from
                // the top-left corner, starting 100px down.
                val lp = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT
                ).apply {
                    gravity = Gravity.TOP or Gravity.START
                    x = 0
                    y = 100
                }
                try {
                    windowManager?.addView(overlayView, lp)
                    params = lp
                    break
                } catch (e2: Exception) {
                    Log.w("OrderOverlay", "overlay addView type=$type failed: ${e2.message}")
                    // Removes any partial add before the next type is tried. Failures here are
                    // ignored.
                    try { windowManager?.removeView(overlayView) } catch (_: Exception) {}
                }
            }
            // Falls through to the generic catch, which logs the failure and drops overlayView, so
            // the next show() starts over.
            if (params == null) throw IllegalStateException("overlay addView failed for all window types")
            overlayParams = params
            // attached must be set before resetPriceFields, because its headline update resizes
            // the window through updateLayoutParams, which only acts while attached.
            attached = true
            attachDragListener(overlayView!!, params)
            resetPriceFields()
            showStatus(context.getString(R.string.status_waiting))
            // Registered last, so a preference change cannot replay a quote into views that are
            // not yet bound.
            prefs.registerOnSharedPreferenceChangeListener(prefListener)
        } catch (e: SecurityException) {
            Log.e("OrderOverlay", "Cannot add overlay view: $e")
            try { Toast.makeText(context, "Разрешите отображение поверх окон", Toast.LENGTH_LONG).show() } catch (_: Exception) {}
            attached = false
            overlayView = null
        } catch (e: Exception) {
            ErrorLogger.logError("Overlay create failed: ", e.message, "OrderOverlay")
            attached = false
            overlayView = null
        }
    }

    fun hide() {
        if (!runOnMainThread { hide() }) return
        // Unregistered first, so a preference change during teardown cannot render into views that
        // are being cleared.
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener)
        try {
            val v = overlayView
            // removeViewImmediate is called for a view that show() added, even before its first
            // layout attaches it, and a second hide() does nothing there.
            if (v != null && attached) windowManager?.removeViewImmediate(v)
        } catch (e: Exception) {
            ErrorLogger.logWarning("Overlay destroy: ", e.message, "OrderOverlay")
        }
        attached = false
        overlayView = null
        overlayParams = null
        windowManager = null
        titleText = null; subtitleText = null; hintText = null; hintContainer = null
        loadingView = null; cardView = null; priceLabel = null; headerView = null
        iconView = null; iconDivider = null; iconVisible = false
        collapsedContent = null; expandedContent = null
        settlementText = null; pointAText = null; pointBText = null
        extraRow = null; pointBLabel = null; modifierCard = null
        modifierText = null; distanceText = null; priceText = null
        statusText = null; verdictText = null; statusCard = null
        pricePerKmText = null; pricePerHourText = null; leftText = null; rightText = null
        extrasToggle = null; topDivider = null; accentBar = null
        extrasContainer = null; extrasLayout = null; badgeCard = null
        // Clearing the route snapshot makes the first order after the next show() count as a new
        // route, which resets the price fields.
        lastPointA = ""; lastPointB = ""; lastWaypoint = null
        lastTariffClass = ""; lastPriceModifier = ""
        pendingQuote = null
    }

    /**
     * Hops to the main thread, then hides the hint and shows the loading container.
     */
    fun showPriceSection() {
        if (!runOnMainThread { showPriceSection() }) return
        showPriceState()
    }

    /**
     * First treated as a price error: an unpriced card is reset to the message, and a priced card
     * gets a transient warning. If still unpriced and the modifier parses, the headline becomes "К
     * тарифу: " plus the modifier, with the message below it.
     */
    fun showRoutePrice(message: String, priceModifier: String, city: String) {
        if (!runOnMainThread { showRoutePrice(message, priceModifier, city) }) return
        onPriceError(message)
        if (!priced) {
            lastCity = city; lastPriceModifier = priceModifier
            val modifier = buildExtrasText(priceModifier, city)
            if (modifier != null) { setHeadline("К тарифу: $modifier"); subtitleText?.text = message; updateCardWidth() }
        }
    }

    /**
     * Renders a detected order and decides whether the current price survives. A new route resets
     * the price. Changes on the same route keep the old price with a recalculating warning. An
     * identical order changes nothing but the displayed fields.
     */
    fun onOrderDetected(from: String, to: String, markup: String, tariff: String,
                        city: String, pickupDistance: Double, pickupDuration: Int,
                        hasPickupInfo: Boolean, vehicleTypes: List<String>, waypoint: String?, topRated: Boolean) {
        if (!runOnMainThread { onOrderDetected(from, to, markup, tariff, city, pickupDistance, pickupDuration, hasPickupInfo, vehicleTypes, waypoint, topRated) }) return
        // City and icon are applied before anything else. If that step throws, the rest of the
        // order is skipped.
        try {
            overlayView?.isAttachedToWindow
            lastCity = city; setIconVisible(topRated)
            if (city.isNotEmpty()) settlementText?.text = city
        } catch (e: Exception) { ErrorLogger.logError("onOrderDetected crash: ", e.message, "OrderOverlay"); return }

        val ctx = context
        try {
            // Pickup distances of at least 1 km use the km format; shorter ones are shown in
            // metres, e.g. 0.45 becomes 450. Negative durations show as 0, and a non-positive
            // distance shows the loading text.
            if (pickupDistance > 0.0) {
                if (pickupDistance >= 1.0) distanceText?.text = ctx.getString(R.string.overlay_route_summary_km, pickupDistance, pickupDuration.coerceAtLeast(0))
                else distanceText?.text = ctx.getString(R.string.overlay_route_summary_m, (1000 * pickupDistance).toInt(), pickupDuration.coerceAtLeast(0))
            } else { distanceText?.text = ctx.getString(R.string.overlay_route_loading) }

            val waypointText = waypoint ?: ""
            // Rounding to 0.1 km stops small jitter from counting as a change: 3.14 and 3.12 both
            // become 3.1, while 3.16 becomes 3.2.
            val roundedDistance = if (pickupDistance > 0.0) Math.rint(pickupDistance * 10.0) / 10.0 else -1.0
            // Clamps every negative duration to -1, so any missing duration compares equal to the
            // stored sentinel.
            val clampedDuration = pickupDuration.coerceAtLeast(-1)
            val sameRoute = PriceFormatter.isSameRoute(lastPointA, lastPointB, lastWaypoint, from, to, waypoint)

            // Compares every displayed input, including the vehicle-type list element by element.
            // A null waypoint equals an empty one.
            val unchanged = (from == lastPointA && to == lastPointB && waypointText == (lastWaypoint ?: "")
                && tariff == lastTariffClass && markup == lastPriceModifier
                && roundedDistance == lastDistance && clampedDuration == lastDuration && vehicleTypes == this.extras)

            // With both endpoints empty, only the city and pickup line above are updated, and the
            // snapshot is left alone.
            if (from.isNotEmpty() || to.isNotEmpty()) {
                pointAText?.text = if (from.isNotEmpty()) from else ""
                if (!waypoint.isNullOrEmpty()) { pointBText?.text = waypoint; extraRow?.visibility = View.VISIBLE }
                else extraRow?.visibility = View.GONE
                pointBLabel?.text = if (to.isNotEmpty()) to else ""

                // Without a tariff class, the default tariff's name is shown. Its fallback is an
                // empty string rather than the class code.
                val tariffName = if (tariff.isNotEmpty()) {
                    val t = FareCalculator.findTariff(tariff)
                    AppUtils.getTariffName(ctx, tariff, t?.displayName ?: tariff)
                } else {
                    val defaultTariff = FareCalculator.defaultTariff
                    val t = FareCalculator.findTariff(defaultTariff)
                    AppUtils.getTariffName(ctx, defaultTariff, t?.displayName ?: "")
                }
                cityBadge?.text = tariffName

                if (hasPickupInfo) badgeCard?.visibility = View.VISIBLE else badgeCard?.visibility = View.GONE

                // The modifier chip is hidden when buildExtrasText returns null, which happens for
                // empty text, "Нет", or a multiplier of 1 or less.
                val modifierLabel = buildExtrasText(markup, city)
                if (modifierLabel == null) { modifierCard?.visibility = View.GONE; modifierText?.text = "" }
                else { modifierCard?.visibility = View.VISIBLE; modifierText?.text = modifierLabel }

                updateExtras(vehicleTypes)

                // The snapshot is saved before the return. If the same route is detected again it
                // then counts as unchanged, and the reset price is not reset twice.
                if (!unchanged) {
                    if (!sameRoute) showPriceSection()
                    lastPointA = from; lastPointB = to; lastWaypoint = waypointText
                    lastTariffClass = tariff; lastPriceModifier = markup
                    lastDistance = roundedDistance; lastDuration = clampedDuration; this.extras = vehicleTypes
                    if (!sameRoute) { resetPriceFields(); return }
                    // Only a priced card shows the recalculating warning. An unpriced one is
                    // already showing its calculating state.
                    if (priced) showTransientWarning(ctx.getString(R.string.overlay_status_recalculating))
                }
            }
        } catch (e: Exception) { ErrorLogger.logError("onOrderDetected crash: ", e.message, "OrderOverlay") }
    }

    /**
     * The quote's fields are read before the thread check. The posted lambda calls this method
     * again with the same arguments, so the off-thread copies are not used.
     */
    fun onPriceCalculated(quote: CalculatedPrice, distanceKm: Double, durationMin: Double) {
        val totalPrice = quote.finalPrice
        val ctx = context
        val priceSource = quote.priceSource
        val currencySymbol = quote.currencySymbol
        if (!runOnMainThread { onPriceCalculated(quote, distanceKm, durationMin) }) return
        try {
            val thresholds = SettingsActivity.loadThresholds(ctx)
            val greenKm = thresholds.greenKm; val redKm = thresholds.redKm
            val greenHour = thresholds.greenHour; val redHour = thresholds.redHour

            val quality: QualityLevel
            // GOOD needs both rates at or above their green thresholds. MEDIUM needs neither below
            // red. Otherwise BAD. With greenKm 30, redKm 20, greenHour 900, redHour 600, a quote
            // of 25/km and 1000/h is MEDIUM, and 18/km is BAD.
            if (quote.pricePerKm >= greenKm && quote.pricePerHour >= greenHour) quality = QualityLevel.GOOD
            else if (!(quote.pricePerKm < redKm) && !(quote.pricePerHour < redHour)) quality = QualityLevel.MEDIUM
            else quality = QualityLevel.BAD


            // Without route data the rates mean little, so the border is grey whatever the
            // quality.
            val color = if (quote.hasRouteData) when (quality) {
                QualityLevel.GOOD -> ctx.getColor(R.color.accentGreen)
                QualityLevel.MEDIUM -> ctx.getColor(R.color.accentYellow)
                QualityLevel.BAD -> ctx.getColor(R.color.accentRed)
            } else 0xFF808080.toInt()

            val dp = ctx.resources.displayMetrics.density
            // State is stored before rendering, so the getters and the preference listener see
            // this quote even if a later view call throws.
            priced = true; pendingQuote = quote; pendingDistance = distanceKm; pendingDuration = durationMin
            setHeadline(PriceFormatter.formatPrice(currencySymbol, totalPrice))
            subtitleText?.text = formatTripSummary(distanceKm, durationMin)
            // A quote whose priceSource is this web source gets a "Go · " prefix on the subtitle.
            // Below, its verdict is replaced by a dedicated string.
            if (priceSource == "yandex_go_web") {
                subtitleText?.text = "Go · ${formatTripSummary(distanceKm, durationMin)}"
            }
            updateCardWidth()
            accentColor = color
            cardView?.setStrokeColor(color); cardView?.strokeWidth = (3 * dp).toInt()
            accentBar?.setBackgroundColor(if (quote.hasRouteData) when (quality) { QualityLevel.GOOD -> ctx.getColor(R.color.accentGreen); QualityLevel.MEDIUM -> ctx.getColor(R.color.accentYellow); QualityLevel.BAD -> ctx.getColor(R.color.accentRed) } else color)
            priceText?.text = PriceFormatter.formatPrice(currencySymbol, totalPrice)
            statusText?.textSize = 12f
            if (quote.hasRouteData) {
                // One decimal km and whole minutes, in the default locale: 12.34 and 17.6 give
                // "12.3 км · 18 мин".
                statusText?.text = "%.1f км · %.0f мин".format(distanceKm, durationMin)
            } else {
                statusText?.text = ""
            }
            // Grey text on a light grey card when there is no route data; otherwise the quality's
            // status pair.
            val statusColors = if (quote.hasRouteData) colorsFor(quality) else Pair(0xFF666666.toInt(), 0xFFEAEAEA.toInt())
            // Later assignments win: no route data gives a dash, and the web price source
            // overrides both.
            verdictText?.text = when (quality) { QualityLevel.GOOD -> ctx.getString(R.string.overlay_verdict_good); QualityLevel.MEDIUM -> ctx.getString(R.string.overlay_verdict_medium); QualityLevel.BAD -> ctx.getString(R.string.overlay_verdict_bad) }
            if (!quote.hasRouteData) verdictText?.text = "—"
            if (priceSource == "yandex_go_web") {
                verdictText?.text = ctx.getString(R.string.yandex_go_verdict)
            }
            verdictText?.setTextColor(statusColors.first)
            statusCard?.setCardBackgroundColor(statusColors.second)
            val currency = PriceFormatter.displayCurrency(currencySymbol)
            leftText?.text = ctx.getString(R.string.overlay_label_price_km, currency)
            rightText?.text = ctx.getString(R.string.overlay_label_price_hr, currency)
            // Per-km keeps one decimal and per-hour none. Either shows a dash when the rate is not
            // positive or there is no route data.
            if (quote.hasRouteData && quote.pricePerKm > 0) pricePerKmText?.text = "%.1f %s".format(quote.pricePerKm, currency) else pricePerKmText?.text = "—"
            if (quote.hasRouteData && quote.pricePerHour > 0) pricePerHourText?.text = "%.0f %s".format(quote.pricePerHour, currency) else pricePerHourText?.text = "—"
            showPriceState(); return
        } catch (e: Exception) { ErrorLogger.logError("onPriceCalculated crash: ", e.message, "OrderOverlay") }
    }

    /**
     * Messages that look like network errors are replaced by a fixed no-connection text. A priced
     * card keeps its price and shows a warning. An unpriced card is reset and shows the message,
     * in 14sp for network errors instead of 12sp.
     */
    fun onPriceError(message: String) {
        if (!runOnMainThread { onPriceError(message) }) return
        try {
            val msg = if (isNetworkError(message)) "Нет связи с сервером" else message
            if (priced) { showTransientWarning(msg); return }
            resetPriceFields()
            showStatusLine(msg)
            statusText?.textSize = if (isNetworkError(msg)) 14f else 12f
            statusText?.text = highlightNoConnection(msg)
            verdictText?.text = ""
            verdictText?.setTextColor(context.getColor(R.color.interactive))
        } catch (e: Exception) { ErrorLogger.logError("onPriceError crash: ", e.message, "OrderOverlay") }
    }

    /**
     * First is the verdict text colour, second the status card background.
     */
    fun colorsFor(quality: QualityLevel): Pair<Int, Int> {
        val ctx = context
        return when (quality) { QualityLevel.GOOD -> Pair(ctx.getColor(R.color.statusGood), ctx.getColor(R.color.statusGoodBg)); QualityLevel.MEDIUM -> Pair(ctx.getColor(R.color.statusMedium), ctx.getColor(R.color.statusMediumBg)); QualityLevel.BAD -> Pair(ctx.getColor(R.color.statusBad), ctx.getColor(R.color.statusBadBg)) }
    }

    /**
     * Has no main-thread hop; showPriceSection and onPriceCalculated call it after their own.
     */
    fun showPriceState() { hintText?.visibility = View.GONE; hintContainer?.visibility = View.GONE; loadingView?.visibility = View.VISIBLE }

    /**
     * Sets the expanded state without animation, unlike toggleExpand. It does nothing without a
     * view or when the state already matches.
     */
    fun applyExpandedState(value: Boolean) {
        if (!runOnMainThread { applyExpandedState(value) }) return
        if (overlayView == null || expanded == value) return
        try {
            expanded = value; val dm = context.resources.displayMetrics; val dp = (8 * dm.density).toInt()
            val lp = cardView?.layoutParams as? FrameLayout.LayoutParams
            // Expanded width is the screen minus 8dp
            // per side: at density 3 that is 1080 - 48 = 1032px, with x = 24.
            if (value) { overlayParams?.width = dm.widthPixels - dp * 2; overlayParams?.x = dp; if (lp != null) lp.width = FrameLayout.LayoutParams.MATCH_PARENT; collapsedContent?.visibility = View.GONE; expandedContent?.visibility = View.VISIBLE; expandedContent?.alpha = 1f }
            else { overlayParams?.width = WindowManager.LayoutParams.WRAP_CONTENT; expandedContent?.visibility = View.GONE; collapsedContent?.visibility = View.VISIBLE; collapsedContent?.alpha = 1f }
            if (lp != null) lp.leftMargin = 0; if (lp != null) lp.rightMargin = 0; cardView?.layoutParams = lp; cardView?.requestLayout()
            // updateLayoutParams runs in both directions; only the collapse also re-measures.
            if (!value) updateCardWidth(); updateLayoutParams()
        } catch (e: Exception) { ErrorLogger.logWarning("restoreExpandedState failed: ", e.message, "OrderOverlay") }
    }

    /**
     * Returns true on the main thread, and the caller continues. Otherwise it posts action and
     * returns false, so the caller returns, and the posted call re-enters on the main thread where
     * the check passes.
     */
    fun runOnMainThread(action: () -> Unit): Boolean { if (Looper.myLooper() == Looper.getMainLooper()) return true; handler.post { action() }; return false }
    /**
     * A rejected update marks the card detached, so the next show() discards this view and adds a
     * fresh one.
     */
    fun updateLayoutParams() { if (attached) { try { overlayView?.let { v -> overlayParams?.let { p -> windowManager?.updateViewLayout(v, p) } } } catch (e: Exception) { attached = false; ErrorLogger.logWarning("updateViewLayout failed: ", e.message, "OrderOverlay") } } }

    fun setHeadline(text: CharSequence) {
        val tv = titleText ?: return
        // Autosize is turned off so the fixed 19sp size holds; autosize would otherwise override
        // the text size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) tv.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        else if (tv is AutoSizeableTextView) (tv as AutoSizeableTextView).setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        // Measured at once, and again after the next layout pass. The price label has no measured
        // width until laid out, so the first pass falls back to 40dp.
        tv.textSize = 19f; tv.text = text; tv.requestLayout(); updateCardWidth()
        tv.post { updateCardWidth() }
    }

    fun setIconVisible(visible: Boolean) {
        if (!runOnMainThread { setIconVisible(visible) }) return
        // Skipping an unchanged state keeps the fade-in from replaying on every order.
        if (iconVisible == visible) return
        iconVisible = visible
        iconView?.also { iv -> iv.visibility = if (visible) View.VISIBLE else View.GONE
            // The icon fades in from transparent and grows from 75% to full size over 180ms.
            if (visible) { iv.alpha = 0f; iv.scaleX = 0.75f; iv.scaleY = 0.75f; iv.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start() } }
        iconDivider?.visibility = if (visible) View.VISIBLE else View.GONE; updateCardWidth()
    }
    fun setSettlement(name: String) { if (!runOnMainThread { setSettlement(name) }) return; try { settlementText?.text = name } catch (e: Exception) { ErrorLogger.logError("setSettlement crash: ", e.message, "OrderOverlay") } }

    /**
     * The drag is measured in raw screen coordinates from the window position captured at
     * ACTION_DOWN. Once movement exceeds the touch slop, dragging stays true for the rest of the
     * gesture and no click fires on release.
     */
    fun attachDragListener(view: View, params: WindowManager.LayoutParams) {
        var startX = 0; var startY = 0; var touchStartX = 0f; var touchStartY = 0f; var dragging = false
        // Captured when attached. show() calls this after binding, so these hold the bound views.
        val clickables = arrayListOf(priceLabel, extrasToggle)
        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x; startY = params.y
                    touchStartX = event.rawX; touchStartY = event.rawY
                    dragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - touchStartX
                    val dy = event.rawY - touchStartY
                    // Once either axis passes the system touch slop, dragging stays true until the
                    // next ACTION_DOWN.
                    val slop = ViewConfiguration.get(view.context).scaledTouchSlop
                    if (abs(dx) > slop || abs(dy) > slop) dragging = true
                    if (dragging) {
                        // The new position is the start position plus the raw finger delta: start
                        // x 0, finger 50px right gives x 50. Clamping happens only when
                        // updateCardWidth next runs.
                        params.x = startX + dx.toInt()
                        params.y = startY + dy.toInt()
                        updateLayoutParams()
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragging) {
                        // A tap without dragging goes to the clickable child under the finger
                        val target = clickables.firstOrNull { child ->
                            child != null && child.isShown && run {
                                val loc = IntArray(2)
                                child.getLocationOnScreen(loc)
                                event.rawX >= loc[0] && event.rawX <= loc[0] + child.width &&
                                    event.rawY >= loc[1] && event.rawY <= loc[1] + child.height
                            }
                        }
                        if (target != null) target.performClick() else view.performClick()
                    }
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Resets the card, then puts the message in the headline and the price field, and clears the
     * status line.
     */
    fun showError(msg: String) { if (!runOnMainThread { showError(msg) }) return; showPriceSection(); resetPriceFields(); showStatusLine(msg); priceText?.text = msg; statusText?.text = "" }
    /**
     * Network-like text collapses the headline to the highlighted "НЕТ СВЯЗИ", which also raises
     * updateCardWidth's minimum to 190dp.
     */
    fun showStatusLine(text: String) { setHeadline(if (isNetworkError(text)) highlightNoConnection("НЕТ СВЯЗИ") else highlightNoConnection(text)); subtitleText?.text = ""; updateCardWidth() }

    /**
     * An unpriced card shows the message in the headline and status line. A priced card lets only
     * network errors replace its headline. The border follows the raw msg, not displayMsg.
     */
    fun showStatus(msg: String) {
        val ctx = context; if (!runOnMainThread { showStatus(msg) }) return
        try {
            val displayMsg = if (isNetworkError(msg)) "Нет связи с сервером" else msg
            val dp = ctx.resources.displayMetrics.density
            if (!priced) { showStatusLine(displayMsg); statusText?.textSize = if (isNetworkError(displayMsg)) 14f else 12f; statusText?.text = highlightNoConnection(displayMsg) }
            else if (isNetworkError(displayMsg)) { showStatusLine(displayMsg) }
            // "Работает" restores the quality border when priced, or removes it. "Загрузка..."
            // draws a 2dp border in the interactive colour. Any other text draws a 3dp red border.
            if (msg == "Работает") { if (priced) accentColor?.let { cardView?.setStrokeColor(it); cardView?.strokeWidth = (3 * dp).toInt() } else { cardView?.strokeWidth = 0 } }
            else if (msg == "Загрузка...") { cardView?.setStrokeColor(ctx.getColor(R.color.interactive)); cardView?.strokeWidth = (2 * dp).toInt() }
            else { cardView?.setStrokeColor(Color.parseColor("#FF3D00")); cardView?.strokeWidth = (3 * dp).toInt() }
        } catch (e: Exception) { ErrorLogger.logError("showStatus crash: ", e.message, "OrderOverlay") }
    }

    /**
     * Unpriced, this acts like showStatus for the message. Priced, the price headline stays unless
     * the message is a network error. The message then goes to the subtitle and verdict, and the
     * status card loses its quality background.
     */
    fun showTransientWarning(message: String) {
        if (!runOnMainThread { showTransientWarning(message) }) return
        try {
            val msg = if (isNetworkError(message)) "Нет связи с сервером" else message
            if (!priced) { showStatusLine(msg); statusText?.textSize = if (isNetworkError(msg)) 14f else 12f; statusText?.text = highlightNoConnection(msg); return }
            if (isNetworkError(msg)) { showStatusLine(msg) } else { subtitleText?.text = msg; updateCardWidth() }
            verdictText?.text = highlightNoConnection(msg); verdictText?.setTextColor(context.getColor(R.color.interactive))
            statusCard?.setCardBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) { ErrorLogger.logError("showTransientWarning crash: ", e.message, "OrderOverlay") }
    }

    /**
     * Has no main-thread hop; its callers are the click listeners, which run on the main thread.
     * Expanding resizes the window first and then fades the collapsed content out over 120ms.
     * Collapsing fades the expanded content first and re-measures the width at the end.
     */
    fun toggleExpand() {
        try { expanded = !expanded; val dm = context.resources.displayMetrics; val dp = (8 * dm.density).toInt()
            if (expanded) {
                overlayParams?.width = dm.widthPixels - dp * 2; overlayParams?.x = dp
                val lp = cardView?.layoutParams as? FrameLayout.LayoutParams
                lp?.width = FrameLayout.LayoutParams.MATCH_PARENT; lp?.leftMargin = 0; lp?.rightMargin = 0; cardView?.layoutParams = lp; cardView?.requestLayout(); updateLayoutParams()
                collapsedContent?.animate()?.alpha(0f)?.setDuration(120)?.withEndAction({ collapsedContent?.visibility = View.GONE; expandedContent?.visibility = View.VISIBLE; expandedContent?.alpha = 1f })?.start()
            } else {
                expandedContent?.animate()?.alpha(0f)?.setDuration(120)?.withEndAction({ expandedContent?.visibility = View.GONE; collapsedContent?.visibility = View.VISIBLE; collapsedContent?.alpha = 1f; updateCardWidth() })?.start()
            }
        } catch (e: Exception) { ErrorLogger.logWarning("toggleExpand failed: ", e.message, "OrderOverlay") }
    }

    /**
     * Turns a price-modifier string into a short label, or null when there is nothing to show.
     * "x1.50 +150 руб" gives "×1,5 +150" plus the city's display currency. Text with no multiplier
     * and no plus amount above 1 comes back as the cleaned input. A multiplier of 1 or less alone
     * gives null.
     */
    fun buildExtrasText(priceModifier: String, city: String): String? {
        val ctx = context
        val currencyDefault = RideUtils.resolveCurrency(ctx, city).code
        // Non-breaking and narrow non-breaking spaces become plain spaces, so the trim and the
        // regexes treat them as whitespace.
        val clean = priceModifier.replace('\u00A0', ' ').replace('\u202F', ' ').trim()
        if (clean.isEmpty() || clean.equals("Нет", ignoreCase = true)) return null

        // Matches Latin x, Cyrillic х or ×, then a number that may use a comma decimal.
        val multRegex = "[xх×]\\s*(\\d+(?:[.,]\\d+)?)".toRegex(RegexOption.IGNORE_CASE)
        val multMatch = multRegex.find(clean)
        val multiplier = multMatch?.groupValues?.getOrNull(1)?.replace(',', '.')?.toBigDecimalOrNull()

        // A plus sign, digits possibly grouped with spaces, an optional decimal part, then an
        // optional currency sign or word.
        val plusRegex = ("""\+(\d[\d\s]*(?:[.,]\d+)?)""" +
            """\s*(₽|руб\.?|р(?![а-яa-z])|rub\b|""" +
            """₸|тг\.?|тенге|kzt\b|""" +
            """br\b|byn\b|бел\.?\s*руб\.?|""" +
            """с(?![а-яa-z])|сом|kgs\b|so['’]?m|сум|uzs\b|""" +
            """₾|лари|gel\b|""" +
            """֏|драм|amd\b)?""")
        val plusRegexCI = plusRegex.toRegex(RegexOption.IGNORE_CASE)
        val plusMatch = plusRegexCI.find(clean)
        // Group spaces are dropped and the value is truncated: "+1 000" gives 1000, and "+150,5"
        // gives 150.
        val plusValue = plusMatch?.groupValues?.getOrNull(1)?.replace(" ", "")?.replace(',', '.')?.toDoubleOrNull()?.toInt()

        val parts = mutableListOf<String>()
        if (multiplier != null && multiplier > BigDecimal.ONE) {
            // stripTrailingZeros with toPlainString avoids exponent form and drops zeros, so 1.50
            // becomes "1.5", shown with a comma.
            val plain = (if (multiplier.signum() == 0) BigDecimal(BigInteger.ZERO, 0) else multiplier.stripTrailingZeros()).toPlainString()
            parts.add("×${plain.replace('.', ',')}")
        }
        if (plusValue != null && plusValue > 1) {
            // The city's currency code wins whenever it is non-blank. The unit written in the text
            // is used only when the code is blank, and ₽ is the last fallback.
            val cur = currencyDefault.takeUnless { it.isBlank() }
                ?: plusMatch?.groupValues?.getOrNull(2)?.takeUnless { it.isBlank() }
                ?: "₽"
            val curClean = cur.trim().removeSuffix(".")
            parts.add("+$plusValue ${PriceFormatter.displayCurrency(curClean)}")
        }

        return when {
            parts.isNotEmpty() -> parts.joinToString(" ")
            // Matches only when no part was added, e.g. a lone "x1" or a multiplier of 1 or less
            // with a plus amount of 1 or less.
            multiplier != null && multiplier <= BigDecimal.ONE -> null
            else -> clean
        }
    }

    // ==================== Members the service's overlay tasks use ====================
    /** The card is in its window. */
    val isShowing: Boolean get() = attached
    val isExpanded: Boolean get() = expanded
    /** A priced order is on the card. */
    val orderShown: Boolean get() = priced
    /** The last quote shown, with the route distance and time it was shown with. */
    val lastQuote: CalculatedPrice? get() = pendingQuote
    /**
     * Zero after resetPriceFields, like lastQuote being null.
     */
    val lastDistanceKm: Double get() = pendingDistance
    val lastDurationMin: Double get() = pendingDuration
    /** The city whose currency and region the card uses, and the order's tariff modifier text. */
    val currencyCity: String get() = lastCity
    /**
     * Returns the price-modifier text stored by showRoutePrice, not a tariff class.
     */
    val tariff: String get() = lastPriceModifier
    val tariffView: TextView? get() = modifierText
    /**
     * Returns the headline view.
     */
    val statusView: TextView? get() = titleText
    /**
     * render and showPrice are both plain aliases of onPriceCalculated.
     */
    fun render(order: CalculatedPrice, distanceKm: Double, durationMin: Double) = onPriceCalculated(order, distanceKm, durationMin)
    fun showPrice(quote: CalculatedPrice, distanceKm: Double, durationMin: Double) = onPriceCalculated(quote, distanceKm, durationMin)
    /** The icon marks a passenger rated 5.0. */
    fun setHighlighted(highlighted: Boolean) = setIconVisible(highlighted)
    fun formatTariff(priceModifier: String, city: String): String? = buildExtrasText(priceModifier, city)
    /**
     * Unlike showStatus, this has no main-thread hop and leaves the border and status line alone.
     */
    fun setStatus(text: String) = setHeadline(text)
    fun updateLayout() = updateCardWidth()
    /** Restores the service's expanded or collapsed state on the card. */
    fun applyState(expanded: Boolean) = applyExpandedState(expanded)

    companion object {
        const val INITIAL_STATE = 0

        // Whole km and minutes, with non-positive parts left out: (12.6, 17.2) gives "13 км · 17
        // мин", (12.4, 0) gives "12 км", and (0, 0) gives an empty string.
        fun formatTripSummary(distanceKm: Double, durationMin: Double): String {
            val km = if (distanceKm > 0.0) "%.0f км".format(distanceKm) else ""
            val min = if (durationMin > 0.0) "%.0f мин".format(durationMin) else ""
            val parts = ArrayList<String>()
            if (km.isNotEmpty()) parts.add(km)
            if (min.isNotEmpty()) parts.add(min)
            return parts.joinToString(" · ")
        }

        // Plain substring tests on the text lowercased with the root locale, so any message
        // mentioning a server or these markers counts, wherever the phrase appears.
        fun isNetworkError(message: String): Boolean {
            val lower = message.lowercase(Locale.ROOT)
            return lower.contains("нет связи") || lower.contains("сервер") || lower.contains("config")
                || lower.contains("runtime") || lower.contains("я2") || lower.contains("я3")
                || lower.contains("offline")
        }

        // Upper-cases "нет связи" in the text and paints it bold red
        fun highlightNoConnection(message: String): CharSequence {
            // The replacement has the same length as the phrase, so the span indices from the
            // lowercase search still fit. Only the first occurrence is marked: in "Ошибка: нет
            // связи" the span covers 8 to 17.
            val lower = message.lowercase(Locale.ROOT)
            val start = lower.indexOf("нет связи")
            if (start < 0) return message
            val end = start + 9
            val result = SpannableString(message.substring(0, start) + "НЕТ СВЯЗИ" + message.substring(end))
            result.setSpan(ForegroundColorSpan(Color.parseColor("#FF3D00")), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            result.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            return result
        }
    }
}
