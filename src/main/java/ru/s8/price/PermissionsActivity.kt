/*
 * Shows the permissions checklist and reflects each permission's current state.
 * refreshPermissionStates checks accessibility connection, overlay, fine location and
 * battery-optimisation exemption, restyles each button, and shows the all-granted card once the
 * critical set is present. It runs from onCreate and again on every onResume, so returning from a
 * settings screen updates the view. Taps go to PermissionClickListener instances, and
 * isOemRestrictive decides whether the autostart button appears.
 */
package ru.s8.price

import app.pricing.PermissionClickListener

import androidx.core.content.ContextCompat

import accessibility.screen.AccessibilityServiceTracker

import androidx.appcompat.app.AppCompatActivity

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

import java.util.Locale

class PermissionsActivity : AppCompatActivity() {

    lateinit var cardAllGranted: MaterialCardView
    lateinit var btnAccessibility: MaterialButton
    lateinit var btnOverlay: MaterialButton
    lateinit var btnLocation: MaterialButton
    lateinit var btnBattery: MaterialButton
    lateinit var btnAutostart: MaterialButton
    lateinit var btnRestrictedSettings: MaterialButton

    
    /**
     * Opens this app's system details page, using a package: URI built from packageName.
     */
    fun openAppSettings() {
        val settingsIntent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        settingsIntent.setData(Uri.parse("package:$packageName"))
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(settingsIntent)
    }

    /**
     * A granted button gets the primary tint and a check icon, and is disabled so the step cannot
     * be repeated. Otherwise the given icon and neutral colours come back and the button is
     * re-enabled, so calling this on every refresh also tracks permissions being revoked.
     */
    fun styleButton(button: MaterialButton, iconRes: Int, isGranted: Boolean) {
        if (isGranted) {
            button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.brand_primary)))
            button.setTextColor(getColor(R.color.brand_primary_text_dark))
            button.setIconResource(R.drawable.ic_check_circle)
            button.setIconTint(ColorStateList.valueOf(getColor(R.color.brand_primary_text_dark)))
            button.isEnabled = false
        } else {
            button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.surface)))
            button.setTextColor(getColor(R.color.text_secondary))
            button.setIconResource(iconRes)
            button.setIconTint(ColorStateList.valueOf(getColor(R.color.text_tertiary)))
            button.isEnabled = true
        }
    }

    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener(PermissionClickListener(this, 0))

        btnRestrictedSettings = findViewById(R.id.btn_restricted_settings)
        btnAccessibility = findViewById(R.id.btn_accessibility)
        btnOverlay = findViewById(R.id.btn_overlay)
        btnLocation = findViewById(R.id.btn_location)
        btnBattery = findViewById(R.id.btn_battery)
        btnAutostart = findViewById(R.id.btn_autostart)
        cardAllGranted = findViewById(R.id.card_all_granted)

        // Only restrictive manufacturers show the autostart button; on other devices its
        // visibility stays as the layout defines it.
        if (isOemRestrictive()) btnAutostart.visibility = View.VISIBLE

        // The listener instances differ only by their integer argument, one per control; the
        // toolbar's navigation uses 0.
        btnAccessibility.setOnClickListener(PermissionClickListener(this, 1))
        btnOverlay.setOnClickListener(PermissionClickListener(this, 2))
        btnLocation.setOnClickListener(PermissionClickListener(this, 3))
        btnBattery.setOnClickListener(PermissionClickListener(this, 4))
        btnAutostart.setOnClickListener(PermissionClickListener(this, 5))
        btnRestrictedSettings.setOnClickListener(PermissionClickListener(this, 6))
        btnRestrictedSettings.visibility = View.GONE

        refreshPermissionStates()
    }

    
    fun refreshPermissionStates() {
        val status = AccessibilityServiceTracker.currentStatus(this)
        val isAccessibilityOn = status.isConnected()
        val canDrawOverlays = Settings.canDrawOverlays(this)
        val isLocationGranted = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val pm = getSystemService(PowerManager::class.java)
        val isBatteryIgnored = pm.isIgnoringBatteryOptimizations(packageName)
        val isOemRestricted = isOemRestrictive()

        styleButton(btnAccessibility, R.drawable.ic_shield, isAccessibilityOn)
        // If the service is enabled in settings but not connected, the button gets the restricted
        // label. styleButton disabled the button when the service is connected, and the next line
        // re-enables it so it stays tappable in every case.
        btnAccessibility.setText(if (status.accessibilityEnabled && !isAccessibilityOn) R.string.perm_accessibility_action_restricted else R.string.perm_accessibility_action)
        btnAccessibility.isEnabled = true
        styleButton(btnOverlay, R.drawable.ic_eye, canDrawOverlays)
        styleButton(btnLocation, R.drawable.ic_location, isLocationGranted)
        styleButton(btnBattery, R.drawable.ic_bolt, isBatteryIgnored)

        // No system check is made for autostart. The button reflects only the autostart_requested
        // flag in yareader_prefs, and both branches keep it enabled.
        if (isOemRestricted) {
            val prefs = getSharedPreferences("yareader_prefs", MODE_PRIVATE)
            val requested = prefs.getBoolean("autostart_requested", false)
            if (requested) {
                btnAutostart.backgroundTintList = ColorStateList.valueOf(getColor(R.color.brand_accent))
                btnAutostart.setTextColor(getColor(R.color.brand_primary_text_dark))
                btnAutostart.setIconResource(R.drawable.ic_autostart)
                btnAutostart.iconTint = ColorStateList.valueOf(getColor(R.color.brand_primary_text_dark))
                btnAutostart.text = getString(R.string.perm_autostart_confirmed)
                btnAutostart.isEnabled = true
            } else {
                btnAutostart.backgroundTintList = ColorStateList.valueOf(getColor(R.color.surface))
                btnAutostart.setTextColor(getColor(R.color.text_secondary))
                btnAutostart.setIconResource(R.drawable.ic_autostart)
                btnAutostart.iconTint = ColorStateList.valueOf(getColor(R.color.text_tertiary))
                btnAutostart.text = getString(R.string.perm_autostart_action)
                btnAutostart.isEnabled = true
            }
        }

        // On Xiaomi-family devices the overlay permission is also required
        val oemOk = !Build.MANUFACTURER.lowercase(Locale.ROOT).let { it.contains("xiaomi") || it.contains("redmi") || it.contains("poco") } || canDrawOverlays
        // Autostart is not part of the critical set. Example: on a samsung device without overlay
        // permission, oemOk is true, so accessibility, location and battery exemption are enough
        // to show the card; on a redmi device overlay permission is needed as well.
        val criticalGranted = isAccessibilityOn && oemOk && isLocationGranted && isBatteryIgnored
        cardAllGranted.visibility = if (criticalGranted) View.VISIBLE else View.GONE
    }

    
    override fun onResume() {
        super.onResume()
        // This runs after onCreate's call as well, so the first display refreshes twice. This
        // repeat is what picks up changes made in the settings screens.
        refreshPermissionStates()
    }

    companion object {

        const val zeroValue = 0

        /**
         * Matches substrings of the lowercased manufacturer name, so "Xiaomi" and "HUAWEI" both
         * match. Locale.ROOT keeps the lowercasing independent of the device language. Ten names
         * are checked here; the overlay rule in refreshPermissionStates uses only the first three.
         */
        fun isOemRestrictive(): Boolean {
            val mfr = Build.MANUFACTURER.lowercase(Locale.ROOT)
            return mfr.contains("xiaomi") || mfr.contains("redmi") || mfr.contains("poco") ||
                   mfr.contains("huawei") || mfr.contains("honor") || mfr.contains("oppo") ||
                   mfr.contains("realme") || mfr.contains("vivo") || mfr.contains("oneplus") ||
                   mfr.contains("samsung")
        }
    }
}
