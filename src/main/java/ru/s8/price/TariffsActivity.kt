/*
 * Shows tariffs for a city picked in a spinner, starting from the saved city context. The fetching
 * and rendering are done by TariffsLoader on an IO-dispatched scope, while the activity holds the
 * views, the current cityName and two flags that the loader and TariffListRenderer read. A
 * selection change calls refreshTariffs, which sets loading, shows progress and starts
 * TariffsLoader.fetch. A load ends either in TariffListRenderer or in showMessage, which clears
 * loading so the next refresh can run.
 */
package ru.s8.price

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import app.pricing.CityContextStore
import app.pricing.CityRegistry
import app.pricing.TariffsClickListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class TariffsActivity : Activity() {

    private lateinit var spinnerCity: Spinner
    lateinit var progressBar: ProgressBar
    lateinit var tvStatus: TextView
    lateinit var containerLayout: LinearLayout
    lateinit var btnUpdate: Button
    private lateinit var btnClose: Button
    /**
     * Blocks overlapping fetches; showMessage and TariffListRenderer, which end each load, clear it.
     */
    @JvmField
    var loading = false
    /** Set by the Update button: the next fetch skips the config and the cache. */
    @JvmField
    var refreshRequested = false
    @JvmField
    var cityName: String = ""
    /**
     * Recomputed on every read, so it always follows the city most recently stored in cityName.
     */
    val currencySymbol: String
        get() = CityRegistry.getCurrencySymbol(cityName)
    /**
     * Uses IO, not the main thread. View changes from this activity's own code therefore go
     * through runOnUiThread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tariffs)

        spinnerCity = findViewById(R.id.spinnerCity)
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        findViewById<ScrollView>(R.id.scrollView)
        containerLayout = findViewById(R.id.containerLayout)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnClose = findViewById(R.id.btnClose)

        val cityNames = CityRegistry.getPickerCities().map { it.name }
        spinnerCity.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cityNames)
            .apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        val cityContext = CityContextStore.loadCityContext(this)
        // tariffCity takes precedence over settlement, the same choice the subscription screen
        // makes.
        cityName = cityContext.tariffCity.ifBlank { cityContext.settlement }
        val idx = cityNames.indexOf(cityName)
        // If the saved city is not among the picker names, no selection is set explicitly.
        if (idx >= 0) spinnerCity.setSelection(idx)

        spinnerCity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Updates cityName before refreshing, so the fetch and currencySymbol use the new
                // city.
                cityName = cityNames[position]
                refreshTariffs()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Both buttons share one listener class, told apart by the second argument, 0 or 1.
        btnUpdate.setOnClickListener(TariffsClickListener(this, 0))
        btnClose.setOnClickListener(TariffsClickListener(this, 1))

        // Loads cached data in the background as soon as the screen opens, independent of the
        // loading flag.
        scope.launch { TariffsLoader.loadCached(this@TariffsActivity) }
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }

    fun refreshTariffs() {
        // A second call while a fetch is still running returns at once. The flag is cleared only
        // by the code that ends a load.
        if (loading) return
        loading = true
        // runOnUiThread runs at once when already on the main thread and posts otherwise, so
        // callers on any thread can use this method.
        runOnUiThread {
            progressBar.isVisible = true
            tvStatus.isVisible = false
            btnUpdate.isEnabled = false
        }

        scope.launch { TariffsLoader.fetch(this@TariffsActivity) }
    }

    companion object {
        @JvmStatic
        fun showMessage(activity: TariffsActivity, message: String) {
            activity.containerLayout.removeAllViews()
            activity.progressBar.isVisible = false
            activity.tvStatus.isVisible = true
            activity.tvStatus.text = message
            activity.tvStatus.setTextColor(android.graphics.Color.RED)
            activity.btnUpdate.isEnabled = true
            activity.loading = false
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
