/*
 * Settings screen that binds four price-threshold fields, a widget-visibility switch, language and
 * display-currency pickers and several navigation buttons to SharedPreferences. onCreate wires
 * every view, then populateThresholdFields fills the fields with updatingFields raised, so the
 * text watchers added by observeFloatPref do not write the loaded values back. refreshCityTexts
 * redraws the currency label and the field hints. It runs at start, after a currency pick, and
 * from prefsListener whenever the city-context preferences change while the screen is started. The
 * companion's loadThresholds and readFloatPref turn stored floats into QualityThresholds, and
 * buildDiagnosticsFile writes a text report for export.
 */
package ru.s8.price

import app.pricing.CityContextStore
import app.pricing.Currencies
import app.pricing.FileLogger
import app.pricing.LocaleManager
import app.pricing.QualityThresholds
import app.pricing.RunnableDispatcher
import app.pricing.SettingsFileCoroutine
import app.pricing.StringArrayAdapter
import app.webview.ConfigCache
import app.webview.S8Api
import app.webview.Y3SessionStore
import app.webview.YandexWebViewRouter
import app.fare.FareCalculator
import app.pricing2.RideUtils
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.File

class SettingsActivity : AppCompatActivity() {
    private lateinit var etGreenKm: TextInputEditText
    /** The green rub/km field, null until onCreate binds it (RunnableDispatcher kind 0 reads it). */
    val greenKmEdit: TextInputEditText? get() = if (::etGreenKm.isInitialized) etGreenKm else null
    private lateinit var etRedKm: TextInputEditText
    private lateinit var etGreenHour: TextInputEditText
    private lateinit var etRedHour: TextInputEditText
    private lateinit var switchHideWidget: SwitchMaterial
    private lateinit var yandexGoSection: View
    /**
     * populateThresholdFields raises this while it sets the field texts. Each watcher from
     * observeFloatPref returns early while it is true, so filling the fields from code never
     * stores anything.
     */
    @JvmField var updatingFields = false

    // City context changed: refresh the currency texts and the thresholds.
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        refreshCityTexts()
        populateThresholdFields()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Back navigation always opens ProfileActivity and finishes this screen instead of
        // returning to whatever screen was below it.
        findViewById<com.google.android.material.appbar.MaterialToolbar>(R.id.settingsToolbar)
            .setNavigationOnClickListener {
                startActivity(Intent(this, ProfileActivity::class.java))
                finish()
            }

        findViewById<View>(R.id.changeCityBtn).setOnClickListener {
            startActivity(Intent(this, TariffsActivity::class.java))
        }
        // The log switch is hidden and unchecked on every create, so the log panel starts closed.
        val logSwitch = findViewById<SwitchMaterial>(R.id.logSwitch)
        logSwitch.visibility = View.GONE
        logSwitch.isChecked = false
        logSwitch.setOnCheckedChangeListener { _, isChecked ->
            val logScrollView = findViewById<View>(R.id.logScrollView)
            val logTextView = findViewById<TextView>(R.id.logTextView)
            logScrollView.visibility = if (isChecked) View.VISIBLE else View.GONE

            if (isChecked) {
                // Shows a snapshot of FileLogger.buffer with one entry per line. The text is not
                // refreshed while the panel stays open.
                logTextView.text = FileLogger.buffer.joinToString("\n")
            } else {
                logTextView.text = ""
            }
        }
        yandexGoSection = findViewById(R.id.yandexGoSection)
        val yandexGoStatus = findViewById<TextView>(R.id.yandexGoStatus)
        yandexGoSection.visibility = View.GONE

        findViewById<MaterialButton>(R.id.setupButton).setOnClickListener {
            startActivity(Intent(this, PermissionsActivity::class.java))
        }

        etGreenKm = findViewById(R.id.greenKmEdit)
        etRedKm = findViewById(R.id.redKmEdit)
        etGreenHour = findViewById(R.id.greenHourEdit)
        etRedHour = findViewById(R.id.redHourEdit)
        switchHideWidget = findViewById(R.id.hideWidgetSwitch)
        val languageSpinner = findViewById<Spinner>(R.id.languageSpinner)
        // Spinner positions 0, 1 and 2 map to ru, kk and uz, both in this initial selection and in
        // the listener below. Any other saved language shows position 0.
        languageSpinner.adapter = StringArrayAdapter(this, Color.rgb(21, 17, 11))
        languageSpinner.setSelection(
            when (LocaleManager.getSavedLanguage(this)) {
                "kk" -> 1
                "uz" -> 2
                else -> 0
            }
        )
        languageSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val language = when (position) {
                    1 -> "kk"
                    2 -> "uz"
                    else -> "ru"
                }
                // The spinner also reports the initial setSelection through onItemSelected. This
                // equality check keeps that callback from leaving the screen; for example, saved
                // kk and position 1 give kk, and the method returns.
                if (LocaleManager.getSavedLanguage(this@SettingsActivity) == language) return
                finish()
                LocaleManager.setLanguage(this@SettingsActivity, language)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // Runs after the four fields and switchHideWidget are bound above and before any watcher
        // is attached below.
        populateThresholdFields()

        etGreenKm.observeFloatPref("threshold_green_rub_per_km")
        etRedKm.observeFloatPref("threshold_red_rub_per_km")
        etGreenHour.observeFloatPref("threshold_green_rub_per_hour")
        etRedHour.observeFloatPref("threshold_red_rub_per_hour")
        // Writes the switch state directly without checking updatingFields. When
        // populateThresholdFields sets isChecked, this listener fires and stores that same value
        // again.
        switchHideWidget.setOnCheckedChangeListener { _, isChecked ->
            getSharedPreferences("yareader_prefs", MODE_PRIVATE).edit()
                .putBoolean("hide_widget_outside_order_screen", isChecked).apply()
        }

        // Display currency picker: "AUTO" followed by the known currency codes.
        val displayCurrencyCodes = listOf("AUTO") +
            Currencies.all.map { it.code }
        val spinner = findViewById<Spinner>(R.id.currencySpinner)
        // Labels are matched to codes by position, so their order must follow
        // displayCurrencyCodes: AUTO first, then Currencies.all in its own order.
        val plainLabels = listOf(
            getString(R.string.currency_auto), getString(R.string.currency_rub),
            getString(R.string.currency_kzt), getString(R.string.currency_byn),
            getString(R.string.currency_kgs), getString(R.string.currency_uzs),
            getString(R.string.currency_gel), getString(R.string.currency_amd)
        )
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            plainLabels
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
        // A missing saved code, or one that Currencies.fromCode does not know, maps to AUTO. If a
        // code is not found in the list, indexOf gives -1, and takeIf turns that into position 0.
        val saved = getSharedPreferences("yareader_prefs", MODE_PRIVATE).getString("display_currency", "AUTO")
        spinner.setSelection(
            displayCurrencyCodes.indexOf(
                Currencies.fromCode(saved)?.code ?: "AUTO"
            ).takeIf { it >= 0 } ?: 0
        )
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A position past the end of displayCurrencyCodes returns without saving.
                val code = displayCurrencyCodes.getOrNull(position) ?: return
                val prefs = getSharedPreferences("yareader_prefs", MODE_PRIVATE)
                // Skips the initial callback from setSelection and repeated picks of the same
                // currency, so the preference write and refreshCityTexts happen only on a real
                // change.
                if (prefs.getString("display_currency", "AUTO") == code) return
                prefs.edit().putString("display_currency", code).apply()
                refreshCityTexts()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        refreshCityTexts()
        findViewById<MaterialButton>(R.id.logoutButton).setOnClickListener {
            // Clears the session and closes the app.
            S8Api.clear()
            Y3SessionStore.clear()
            YandexWebViewRouter.resetConfig()
            finishAffinity()
        }

        findViewById<TextView>(R.id.updateVersionText).text = "Текущая версия: 2.2.5 (106)"
        findViewById<MaterialButton>(R.id.privacyButton).setOnClickListener {
            startActivity(Intent(this, PrivacyActivity::class.java))
        }
        findViewById<MaterialButton>(R.id.supportButton).setOnClickListener {
            startActivity(Intent(this, SupportActivity::class.java))
        }
        // Runs SettingsFileCoroutine, built with this activity, as the coroutine block on
        // Dispatchers.IO. Because it is tied to lifecycleScope, it is cancelled when the activity
        // is destroyed.
        findViewById<MaterialButton>(R.id.sendLogButton).setOnClickListener { lifecycleScope.launch(Dispatchers.IO, block = SettingsFileCoroutine(this)) }
    }

    /**
     * Values come through loadThresholds, so missing or invalid stored values show the policy
     * defaults rather than blanks. They are widened to Double there and narrowed back to Float for
     * formatting.
     */
    private fun populateThresholdFields() {
        updatingFields = true
        val prefs = getSharedPreferences("yareader_prefs", MODE_PRIVATE)

        val thresholds = loadThresholds(this)
        etGreenKm.setText(formatFloat(thresholds.greenKm.toFloat()))
        etRedKm.setText(formatFloat(thresholds.redKm.toFloat()))
        etGreenHour.setText(formatFloat(thresholds.greenHour.toFloat()))
        etRedHour.setText(formatFloat(thresholds.redHour.toFloat()))

        // The switch defaults to checked when the preference has never been written.
        switchHideWidget.isChecked = prefs.getBoolean("hide_widget_outside_order_screen", true)
        updatingFields = false
    }

    /**
     * Each field writes its own key on every edit. Text that does not parse as a Float, such as an
     * empty field or 1,5 with a comma, is ignored and the stored value stays as it was; 1.5 stores
     * 1.5f.
     */
    private fun TextInputEditText.observeFloatPref(key: String) {
        addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (updatingFields) return
                s?.toString()?.toFloatOrNull()?.let {
                    this@SettingsActivity.getSharedPreferences("yareader_prefs", MODE_PRIVATE)
                        .edit().putFloat(key, it).apply()
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Called from onCreate, from the currency picker and from prefsListener, so it reads the
     * display currency fresh each time instead of caching it.
     */
    fun refreshCityTexts() {
        // Shows the display currency as ISO code and sign.
        val displayCurrency = RideUtils.resolveCurrency(this, "")
        // For example, a currency with code RUB and symbol ₽ gives the label RUB · ₽.
        findViewById<TextView>(R.id.currencyLabel).text =
            "${displayCurrency.code} · ${displayCurrency.symbol}"

        val tariffHints = mapOf(
            R.id.greenKmLayout to R.string.settings_green_hint,
            R.id.redKmLayout to R.string.settings_red_hint,
            R.id.greenHourLayout to R.string.settings_green_hour_hint,
            R.id.redHourLayout to R.string.settings_red_hour_hint
        )
        // Each hint string takes the currency symbol as its format argument, so all four hints
        // follow the display currency.
        tariffHints.forEach { (viewId, resId) ->
            findViewById<TextInputLayout>(viewId).hint =
                getString(resId, displayCurrency.symbol)
        }
    }

    override fun onResume() {
        super.onResume()
        // The preference listener is registered only between onStart and onStop, so changes made
        // while this screen was stopped (for example by city detection) are picked up here.
        RunnableDispatcher(this, 0).run()
    }

    override fun onStart() {
        // Paired with the unregister in onStop, so prefsListener fires only while the screen is
        // started.
        super.onStart()
        getSharedPreferences("s8_city_context", MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(prefsListener)
    }

    override fun onStop() {
        // Unregisters before super.onStop, matching the registration made after super.onStart.
        getSharedPreferences("s8_city_context", MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(prefsListener)
        super.onStop()
    }

    /**
     * Builds a plain-text report under logs in the app's external files directory and returns that
     * file. It does blocking file and process I/O while building.
     */
    fun buildDiagnosticsFile(): File {
        val dir = File(getExternalFilesDir(null), "logs").also { if (!it.exists()) it.mkdirs() }
        // Remove earlier exports so only the new one stays.
        dir.listFiles()?.forEach { existing ->
            if (existing.name.endsWith(".txt")) existing.delete()
        }
        // Timestamped file name for every export.
        val stamp = java.text.SimpleDateFormat("yyyyMMdd-HHmmss", java.util.Locale.US).format(java.util.Date())
        // The file name carries the same stamp that the report prints on its time line.
        val out = File(dir, "s8log-$stamp.txt")
        val text = buildString {
            appendLine("=== S8 Штурман диагностика ===")
            appendLine("Версия: 2.2.5 (106)")
            appendLine("Устройство: ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
            // The GPS age is the current time minus the stored locationAtMs, in milliseconds.
            val cityCtx = CityContextStore.load(this@SettingsActivity)
            appendLine("Город: ${cityCtx.settlement}/${cityCtx.tariffCity}")
            appendLine("Город GPS: source=${cityCtx.source}, confirmed=${cityCtx.confirmed}, pending=${cityCtx.transitionPending}, age ms=${System.currentTimeMillis() - cityCtx.locationAtMs}")
            appendLine("Тарифы загружены для: ${FareCalculator.currentCity}")
            appendLine("Config cache age ms: ${ConfigCache.getCacheAge(this@SettingsActivity)}")
            appendLine("Config cache source: ${ConfigCache.configSource}")
            appendLine("Config version: ${YandexWebViewRouter.config?.configVersion.orEmpty()}")
            appendLine("Runtime Y2 code: ${YandexWebViewRouter.hasRuntimeJs()}")
            appendLine("Last config fetch: ${YandexWebViewRouter.fetchStatus} at ${YandexWebViewRouter.lastFetchTime}")
            appendLine("Время: $stamp")
            appendLine()
            appendLine("--- Диагностический буфер ---")
            // Prefer the persistent diag log; the in-memory buffer is the
            // fallback. Only the last 30000 lines are kept.
            val buffer = synchronized(FileLogger) {
                // The persistent file is used only when logFile is set, exists and reads without
                // error. If any of these fails, the joined in-memory buffer is used instead. All
                // of this runs while holding the FileLogger monitor.
                FileLogger.logFile?.takeIf(File::exists)?.let { logFile ->
                    try {
                        logFile.readLines(Charsets.UTF_8)
                            .takeLast(30_000)
                            .joinToString("\n")
                    } catch (e: Exception) {
                        Log.w("DiagLog", "persistent diagnostics dump failed: ${e.message}")
                        null
                    }
                } ?: FileLogger.buffer.joinToString("\n")
            }
            // An empty dump is replaced by a placeholder line.
            appendLine(buffer.ifEmpty { "(пусто — событий ещё не было)" })
            appendLine()
            appendLine("--- logcat ---")
            try {
                // logcat -d dumps the current log and exits. Only lines containing one of the five
                // listed tags are copied. Any exception while starting or reading the process
                // becomes a single note line, and the export goes on.
                Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "time")).inputStream
                    .bufferedReader().useLines { lines ->
                        lines.forEach { line ->
                            if ("YaProAccessibility" in line ||
                                "YandexWebViewRoute" in line ||
                                "TariffRepo" in line ||
                                "S8Api" in line ||
                                "S8Price" in line
                            ) appendLine(line)
                        }
                    }
            } catch (e: Exception) {
                appendLine("(logcat недоступен: ${e.message})")
            }
        }
        out.writeText(text, Charsets.UTF_8)
        return out
    }

    companion object {
        @JvmStatic
        fun formatFloat(value: Float): String {
            // Whole numbers drop the decimal part: 25.0f gives 25, while 25.5f gives 25.5.
            return if (value % 1f == 0f) {
                value.toInt().toString()
            } else {
                value.toString()
            }
        }

        // Saved thresholds; missing, non-finite or negative values fall back to the policy defaults.
        fun loadThresholds(context: Context): QualityThresholds {
            val prefs = context.getSharedPreferences("yareader_prefs", Context.MODE_PRIVATE)
            val pricingPolicy = RideUtils.loadPolicy()
            val greenKm = readFloatPref(prefs, "threshold_green_rub_per_km")
            val redKm = readFloatPref(prefs, "threshold_red_rub_per_km")
            val greenHour = readFloatPref(prefs, "threshold_green_rub_per_hour")
            val redHour = readFloatPref(prefs, "threshold_red_rub_per_hour")
            val defaults = pricingPolicy.quality
            // Each threshold falls back on its own. A stored -3.0 for greenKm uses
            // defaults.greenKm, while a stored 40.0 for redKm is kept. Zero is accepted.
            return QualityThresholds(
                greenKm?.takeIf { it.isFinite() && it >= 0.0 } ?: defaults.greenKm,
                redKm?.takeIf { it.isFinite() && it >= 0.0 } ?: defaults.redKm,
                greenHour?.takeIf { it.isFinite() && it >= 0.0 } ?: defaults.greenHour,
                redHour?.takeIf { it.isFinite() && it >= 0.0 } ?: defaults.redHour
            )
        }

        fun readFloatPref(prefs: SharedPreferences, key: String): Double? {
            // contains separates a missing key from a stored 0, so a missing key yields null and
            // never the 0f default passed to getFloat.
            if (prefs.contains(key)) {
                return prefs.getFloat(key, 0f).toDouble()
            }
            return null
        }
    }
}
