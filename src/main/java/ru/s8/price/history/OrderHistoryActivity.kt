/*
 * Shows stored order history records either as a filtered list or as one record's detail pane. The
 * mutable selection fields hold the current state: chosen order, period, fact filter and city.
 * onSaveInstanceState writes them to the bundle and onCreate reads them back. Loading is launched
 * from onCreate on lifecycleScope. updateUi rebuilds the visible pane from records and the
 * selection fields, so every change to either must be followed by a call to it.
 */
package ru.s8.price.history

import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.appcompat.app.AppCompatActivity
import app.common.AppUtils.Companion.estimateSource
import app.common.AppUtils.Companion.priceDeviationPercent
import app.common.AppUtils.Companion.currencySymbol
import app.common.AppUtils.Companion.setupBottomNavigation
import app.functions.ActionLambda
import app.history.ui.BackCallback
import app.history.ui.HistoryClickListener
import app.history.ui.OrderActionClickListener
import app.history.ui.OrderAdapter
import app.history.ui.OrderMenuClickListener
import app.history.ui.PriceSourceKind
import app.history.ui.RepeatOnStartedCoroutine
import app.orderhistory.OrderHistoryRecord
import app.orders.db.OrderHistoryDao
import app.pricing.BackendAdapter
import app.pricing.DeferredAction
import app.ui.createLabel
import app.ui.createPointRow
import app.ui.createPriceBlock
import app.ui.createStyledText
import app.ui.dp
import app.ui.formatDecimal
import app.ui.formatDistanceDuration
import app.ui.formatMoney
import app.ui.formatTariffClass
import ru.s8.price.R

class OrderHistoryActivity : AppCompatActivity() {

    /**
     * Built on first access by invoking DeferredAction as a function that yields the DAO.
     */
    val orderHistoryDao by lazy(DeferredAction(this, 1) as () -> OrderHistoryDao)

    /**
     * Created with the Activity; updateUi feeds it the filtered list.
     */
    val adapter = OrderAdapter(ActionLambda(this, 1))

    /**
     * Full unfiltered set. Filtering happens only in updateUi, and whether this list is empty
     * picks the empty-view message.
     */
    var records: List<OrderHistoryRecord> = emptyList()
    /**
     * Matched against orderFingerprint. When it is non-null and a record matches, the detail pane
     * is shown instead of the list.
     */
    var selectedOrderId: String? = null
    /**
     * 0 means no time limit. Values 1, 7 and 30 have their own button labels; any other value is
     * labelled as "all" on the button.
     */
    var selectedPeriodDays = 0
    /**
     * Holds a chip id. fact_with and fact_without narrow the list; any other id keeps every
     * record.
     */
    var selectedFactFilter = R.id.fact_all
    /**
     * Blank means every city; otherwise a record must match this city exactly.
     */
    var selectedCity: String = ""
    var loadJob: Job? = null

    lateinit var topAppBar: MaterialToolbar
    val backCallback = BackCallback(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_MyPrice_App)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_history)

        // On first launch the bundle is null and the defaults apply. The keys must stay in step
        // with onSaveInstanceState.
        selectedOrderId = savedInstanceState?.getString("order")
        selectedPeriodDays = savedInstanceState?.getInt("period") ?: 0
        selectedCity = savedInstanceState?.getString("city") ?: ""
        selectedFactFilter = savedInstanceState?.getInt("factFilter") ?: R.id.fact_all

        topAppBar = findViewById(R.id.historyTopAppBar)
        topAppBar.setNavigationOnClickListener(HistoryClickListener(this, 0))
        topAppBar.menu.add(R.string.history_menu_clear).apply {
            setIcon(R.drawable.ic_delete_24)
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            setOnMenuItemClickListener(OrderMenuClickListener(this@OrderHistoryActivity, 1))
        }
        topAppBar.menu.add(R.string.history_city_filter).apply {
            setOnMenuItemClickListener(OrderMenuClickListener(this@OrderHistoryActivity, 0))
        }
        topAppBar.menu.add(R.string.history_menu_export).apply {
            setOnMenuItemClickListener(OrderMenuClickListener(this@OrderHistoryActivity, 2))
        }

        val recycler = findViewById<RecyclerView>(R.id.orderHistoryRecycler)
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        findViewById<MaterialButton>(R.id.periodButton).setOnClickListener(HistoryClickListener(this, 1))
        
        val factFilterGroup = findViewById<ChipGroup>(R.id.factFilterGroup)
        // The restored chip is checked before the listener is attached, so restoring it does not
        // trigger the listener.
        factFilterGroup.check(selectedFactFilter)
        factFilterGroup.setOnCheckedStateChangeListener(BackendAdapter(this, 2))

        findViewById<TextView>(R.id.historyEmptyView).setOnClickListener(HistoryClickListener(this, 2))

        // Registered with this Activity as lifecycle owner, so it is removed automatically on
        // destroy.
        onBackPressedDispatcher.addCallback(this, backCallback)
        setupBottomNavigation(R.id.i_price_history, this)
        // Any earlier load job is cancelled before a new one is launched, so at most one job is
        // tracked in loadJob.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch(block = RepeatOnStartedCoroutine(this))
    }

    // Adds a two-column row: label on the left, value aligned to the end
    private fun addDetailRow(layout: LinearLayout, labelRes: Int, value: String) {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(0, dp(this, 10), 0, dp(this, 10))
        val label = getString(labelRes)
        // Both columns have zero width and weight 1, so label and value each take half the row.
        row.addView(
            createLabel(this, label, 13, 8),
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
        )
        val valueView = createLabel(this, value, 14, 4)
        valueView.gravity = Gravity.END
        row.addView(valueView, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f))
        layout.addView(row)
    }

    /**
     * Wraps createStyledText with 8dp vertical padding. By default the text uses the primary
     * history colour and is not bold.
     */
    private fun addText(
        layout: LinearLayout,
        text: String,
        sizeSp: Int,
        colorRes: Int = R.color.history_text_primary,
        bold: Boolean = false
    ) {
        val view = createStyledText(this, text, sizeSp, colorRes, bold)
        view.setPadding(0, dp(this, 8), 0, dp(this, 8))
        layout.addView(view)
    }

    fun updateUi() {
        val selected = selectedOrderId?.let { id ->
            records.firstOrNull { it.orderFingerprint == id }
        }
        // Clears an id whose record is no longer in records, so the stale id is not saved and
        // restored later.
        if (selectedOrderId != null && selected == null) {
            selectedOrderId = null
        }
        // Back is intercepted only while a detail is open.
        backCallback.isEnabled = selected != null

        findViewById<View>(R.id.historyListPane).visibility = if (selected == null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.historyDetailPane).visibility = if (selected != null) View.VISIBLE else View.GONE
        topAppBar.setTitle(if (selected != null) R.string.history_order_title else R.string.history_title)

        if (selected != null) {
            findViewById<View>(R.id.orderHistoryRecycler).visibility = View.GONE
            findViewById<View>(R.id.historyEmptyView).visibility = View.GONE
            val layout = findViewById<LinearLayout>(R.id.historyDetailContent)
            layout.removeAllViews()
            // Uses the default locale each time; for example a record from 14:30 on 5 March in
            // Kazan gives "05 March · 14:30 · Kazan" in an English locale.
            val format: DateFormat = SimpleDateFormat("dd MMMM \u00b7 HH:mm", Locale.getDefault())
            addText(
                layout,
                format.format(Date(selected.createdAt)) + " \u00b7 " + selected.city,
                12,
                colorRes = R.color.history_text_secondary
            )
            addText(layout, formatTariffClass(selected.tariffClass), 14, bold = true)
            layout.addView(createPointRow(this, "\u0410", selected.pointA, R.color.history_point_a))
            // The middle waypoint row appears only when a waypoint was recorded.
            if (selected.waypoint.isNotBlank()) {
                layout.addView(createPointRow(this, "\u2022", selected.waypoint, R.color.history_text_secondary))
            }
            // When no fact B address was recorded, the predicted B is shown instead.
            layout.addView(
                createPointRow(
                    this,
                    "\u0411",
                    if (selected.factPointB.isBlank()) selected.pointB else selected.factPointB,
                    R.color.history_point_b
                )
            )
            layout.addView(createPriceBlock(this, selected))

            // A null or non-positive actualPrice counts as no fact. For example, 0 gives
            // "missing", 450 with source "manual" gives "manual", and 450 with any other source
            // gives "recorded".
            val factStatus = getString(
                if ((selected.actualPrice ?: 0) <= 0) R.string.history_fact_missing
                else if (selected.factPriceSource == "manual") R.string.history_fact_manual
                else R.string.history_fact_recorded
            )
            addText(layout, factStatus, 12, colorRes = R.color.history_text_secondary)

            val factButton = MaterialButton(this, null, R.attr.materialButtonOutlinedStyle)
            factButton.setText(R.string.history_fact_button)
            factButton.setIconResource(R.drawable.ic_edit_24)
            factButton.minHeight = dp(this, 48)
            factButton.setOnClickListener(OrderActionClickListener(this, selected, 0))
            layout.addView(factButton)

            addDetailRow(
                layout,
                R.string.history_detail_pickup,
                formatDistanceDuration(selected.pickupDistanceKm, selected.pickupDurationMin)
            )
            addDetailRow(
                layout,
                R.string.history_detail_trip,
                formatDistanceDuration(selected.predictedDistanceKm, selected.predictedDurationMin)
            )
            // The surge multiplier is shown with a "×" prefix and two decimals requested from
            // formatDecimal.
            addDetailRow(layout, R.string.history_detail_surge, "\u00d7" + formatDecimal(2, selected.surgeMultiplier))

            // Ratings that are not finite or fall outside 1..5 show an em dash. With the "ru"
            // locale, 4.876 prints as "4,88".
            val rating = selected.passengerRating?.takeIf { it.isFinite() && it in 1.0..5.0 }
            addDetailRow(
                layout,
                R.string.history_detail_rating,
                if (rating != null) String.format(Locale("ru"), "%.2f", rating) else "\u2014"
            )

            val formulaPrice = selected.formulaPrice
            // Shown only for a finite positive value, so NaN, infinity and zero hide the row.
            if (formulaPrice.isFinite() && formulaPrice > 0.0) {
                addDetailRow(
                    layout,
                    R.string.history_detail_formula_price,
                    formatMoney(currencySymbol(selected), formulaPrice)
                )
            }
            if (selected.screenYandexPrice > 0) {
                addDetailRow(
                    layout,
                    R.string.history_detail_screen_price,
                    formatMoney(currencySymbol(selected), selected.screenYandexPrice)
                )
            }
            // This row is always added; a non-positive predicted price is passed to formatMoney as
            // null.
            addDetailRow(
                layout,
                R.string.history_detail_predicted_price,
                formatMoney(currencySymbol(selected), selected.predictedPrice.takeIf { it > 0 })
            )
            if (selected.screenBonus > 0) {
                addDetailRow(
                    layout,
                    R.string.history_detail_bonus,
                    formatMoney(currencySymbol(selected), selected.screenBonus)
                )
            }
            if (selected.paidPickupAmount > 0) {
                addDetailRow(
                    layout,
                    R.string.history_detail_pickup_fee,
                    formatMoney(currencySymbol(selected), selected.paidPickupAmount)
                )
            }

            // Malformed or empty pricingTraceJson, or a missing key, gives null through runCatching,
            // and the whole origin section is skipped. The JSON is parsed again separately for the
            // destination section.
            val origin = runCatching {
                JSONObject(selected.pricingTraceJson).optJSONObject("origin_validation")
            }.getOrNull()
            if (origin != null) {
                val originStatus = getString(
                    when (origin.optString("status")) {
                        "accepted" -> R.string.history_origin_accepted
                        "rejected" -> R.string.history_origin_rejected
                        else -> R.string.history_origin_unknown
                    }
                )
                addDetailRow(layout, R.string.history_origin_validation, originStatus)
                // A default of -1 makes a missing key fail the non-negative check below, so the
                // distance row then shows nothing.
                val distanceKm = origin.optDouble("distance_km", -1.0)
                val radiusKm = origin.optDouble("radius_km", -1.0)
                if (distanceKm.isFinite() && radiusKm.isFinite() && distanceKm >= 0.0 && radiusKm >= 0.0) {
                    addDetailRow(
                        layout,
                        R.string.history_origin_distance,
                        formatDecimal(2, distanceKm) + " / " + formatDecimal(2, radiusKm) + " \u043a\u043c"
                    )
                }
            }

            val destination = runCatching {
                JSONObject(selected.pricingTraceJson).optJSONObject("destination_validation")
            }.getOrNull()
            if (destination != null) {
                val destinationStatus = getString(
                    when (destination.optString("status")) {
                        "accepted" -> R.string.history_destination_accepted
                        "rejected" -> R.string.history_destination_rejected
                        "ambiguous" -> R.string.history_destination_ambiguous
                        else -> R.string.history_destination_unknown
                    }
                )
                addDetailRow(layout, R.string.history_destination_validation, destinationStatus)
                // optString returns an empty string for a missing key, so the blank check skips
                // absent fields.
                destination.optString("matched_address").takeIf { it.isNotBlank() }?.let {
                    addDetailRow(layout, R.string.history_destination_matched_address, it)
                }
                destination.optString("search_locality").takeIf { it.isNotBlank() }?.let {
                    addDetailRow(layout, R.string.history_destination_search_locality, it)
                }
            }

            // Only the two known priceSource strings get a specific kind; any other value,
            // including an empty one, becomes UNKNOWN.
            val sourceKind = when (selected.priceSource) {
                "formula" -> PriceSourceKind.FORMULA
                "screen_yandex_adjusted" -> PriceSourceKind.SCREEN
                else -> PriceSourceKind.UNKNOWN
            }
            val sourceText = getString(
                when (sourceKind) {
                    // The formula case reuses the formula-price detail label as its source text.
                    PriceSourceKind.FORMULA -> R.string.history_detail_formula_price
                    PriceSourceKind.SCREEN -> R.string.history_source_screen
                    PriceSourceKind.UNKNOWN -> R.string.history_source_unknown
                }
            )
            addText(layout, sourceText, 12, colorRes = R.color.history_text_secondary)

            val deleteButton = MaterialButton(this, null, R.attr.materialButtonOutlinedStyle)
            deleteButton.setText(R.string.history_order_delete)
            deleteButton.setTextColor(getColor(R.color.history_action_text))
            deleteButton.minHeight = dp(this, 48)
            deleteButton.setOnClickListener(OrderActionClickListener(this, selected, 1))
            layout.addView(deleteButton)
        } else {
            // For N days, the limit is midnight today moved back N-1 days. For example, 7 gives
            // the start of the day six days ago, covering today plus six earlier days, and 1 gives
            // midnight today. With 0 the calendar stays at now but is not used.
            val calendar = Calendar.getInstance()
            if (selectedPeriodDays > 0) {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                calendar.add(Calendar.DAY_OF_YEAR, -(selectedPeriodDays - 1))
            }
            val limitDate = calendar.timeInMillis

            val filtered = records.filter { r ->
                val periodMatch = selectedPeriodDays == 0 || r.createdAt >= limitDate
                val cityMatch = selectedCity.isBlank() || r.city == selectedCity
                // All three conditions must hold: period, city and fact filter.
                periodMatch && cityMatch && when (selectedFactFilter) {
                    R.id.fact_with -> (r.actualPrice ?: 0) > 0
                    R.id.fact_without -> (r.actualPrice ?: 0) <= 0
                    else -> true
                }
            }

            // The button shows the period label plus " · city" when a city filter is set.
            findViewById<MaterialButton>(R.id.periodButton).text = buildString {
                append(getString(
                    when (selectedPeriodDays) {
                        1 -> R.string.history_period_1d
                        7 -> R.string.history_period_7d
                        30 -> R.string.history_period_30d
                        else -> R.string.history_period_all
                    }
                ))
                if (selectedCity.isNotBlank()) append(" \u00b7 $selectedCity")
            }
            
            val totalFiltered = filtered.size
            val factCount = filtered.count { (it.actualPrice ?: 0) > 0 }
            // Both counts come from the filtered list, not from all records.
            findViewById<TextView>(R.id.filterStatsView).text = getString(R.string.history_stats_summary, totalFiltered, factCount)
            
            // ── Блок Экрана / Формулы ─────────────────────────────────────────
            val formulaRecords = filtered.filter {
                when (it.priceSource) {
                    "formula" -> PriceSourceKind.FORMULA
                    "screen_yandex_adjusted" -> PriceSourceKind.SCREEN
                    else -> PriceSourceKind.UNKNOWN
                } == PriceSourceKind.FORMULA
            }
            
            // Mean of the absolute deviations among formula records that have one. For example,
            // -10 and 6 give 8.0; with no values the result is null.
            val avgFormulaDiscount = formulaRecords
                .mapNotNull { priceDeviationPercent(it) }
                .map { abs(it) }
                .let { values -> if (values.isEmpty()) null else values.sum() / values.size }
            
            // This count is classified with estimateSource rather than the priceSource mapping
            // used for the average above.
            val formulaOrdersCount = filtered.count {
                estimateSource(it) == PriceSourceKind.FORMULA && priceDeviationPercent(it) != null
            }
            
            // Without any formula deviations, a fixed "unknown" text replaces the summary.
            val statsText = if (avgFormulaDiscount != null) {
                getString(
                    R.string.history_screen_formula_summary, 
                    formatDecimal(1, avgFormulaDiscount) + "%",
                    formulaOrdersCount
                )
            } else {
                getString(R.string.history_screen_formula_unknown)
            }
            
            findViewById<TextView>(R.id.screenFormulaStatsView).text = statsText

            // The adapter receives only the filtered records.
            adapter.submitList(filtered)
            findViewById<View>(R.id.orderHistoryRecycler).visibility = if (filtered.isEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.historyEmptyView).visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
            // "History empty" appears when nothing is stored at all; otherwise the message says
            // the filters removed every record.
            findViewById<TextView>(R.id.historyEmptyView).setText(
                if (records.isEmpty()) R.string.history_empty else R.string.history_empty_filtered
            )
        }
    }

    /**
     * Writes the same keys that onCreate reads, before the superclass saves its own state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("order", selectedOrderId)
        outState.putInt("period", selectedPeriodDays)
        outState.putInt("factFilter", selectedFactFilter)
        outState.putString("city", selectedCity)
        super.onSaveInstanceState(outState)
    }
}
