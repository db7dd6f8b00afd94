package ru.s8.price

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each screen's layout inflates under its theme and holds every view its activity and helpers look
 * up (a missing one would crash the screen on start).
 */
@RunWith(RobolectricTestRunner::class)
class ScreenLayoutsTest {

    private fun assertInflates(theme: Int, layout: Int, vararg ids: Int) {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme)
        val root = LayoutInflater.from(context).inflate(layout, null)
        for (id in ids) assertNotNull(context.resources.getResourceEntryName(id), root.findViewById(id))
    }

    @Test
    fun screensHoldTheViewsTheirCodeLooksUp() {
        val app = R.style.Theme_MyPrice_App
        assertInflates(R.style.Theme_Y2, R.layout.activity_splash, R.id.splashStatus)
        assertInflates(
            app, R.layout.activity_login, R.id.btn_yandex_login, R.id.progress_indicator, R.id.tv_login_status,
            R.id.btn_trial, R.id.btn_retry, R.id.btn_renew, R.id.spinner_language, R.id.tv_agreement,
        )
        assertInflates(
            R.style.Theme_S8_Builtin_Main, R.layout.activity_main, R.id.toolbar, R.id.btnStartService,
            R.id.btnStopService, R.id.btnDetectCity, R.id.tvCity, R.id.btnSetup, R.id.cardStatus, R.id.statusIndicator,
            R.id.tvStatus, R.id.tvActionHint, R.id.tvLocationSummary, R.id.tvSubtitle, R.id.cardTariffSelector,
            R.id.cardLink, R.id.btnLocationPrimary, R.id.btnLocationSecondary, R.id.locationButtonsLayout,
            R.id.tvAppName, R.id.cardReferral, R.id.btnTelegram, R.id.tvReferralCode, R.id.tvReferralStats,
            R.id.tvFooter, R.id.layoutEnterCode, R.id.etReferralCode, R.id.btnReferralApply,
            R.id.tvReferralApplyResult, R.id.btnWelcome, R.id.autoMinTariff, R.id.cardModeSelector, R.id.btnStopPrice,
            R.id.mapView, R.id.home_map_wrap, R.id.home_map_status, R.id.home_current_location, R.id.home_zoom_in,
            R.id.home_zoom_out,
        )
        assertInflates(
            app, R.layout.activity_permissions, R.id.toolbar, R.id.btn_restricted_settings, R.id.btn_accessibility,
            R.id.btn_overlay, R.id.btn_location, R.id.btn_battery, R.id.btn_autostart, R.id.card_all_granted,
        )
        assertInflates(
            app, R.layout.activity_settings, R.id.settingsToolbar, R.id.changeCityBtn, R.id.logSwitch,
            R.id.logScrollView, R.id.logTextView, R.id.yandexGoSection, R.id.yandexGoStatus, R.id.setupButton,
            R.id.greenKmEdit, R.id.redKmEdit, R.id.greenHourEdit, R.id.redHourEdit, R.id.hideWidgetSwitch,
            R.id.languageSpinner, R.id.currencySpinner, R.id.logoutButton, R.id.updateVersionText, R.id.privacyButton,
            R.id.supportButton, R.id.sendLogButton, R.id.currencyLabel, R.id.greenKmLayout, R.id.redKmLayout,
            R.id.greenHourLayout, R.id.redHourLayout,
        )
        // AppUtils.setupBottomNavigation inflates the bar and finds it by these pinned numbers.
        assertInflates(app, 2131492923, 2131296573)
    }
}
