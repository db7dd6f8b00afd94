/*
 * Inflates each screen's layout with no parent, inside a ContextThemeWrapper that applies the
 * screen's theme. It then looks up every listed id and checks the found view's class. Ids paired
 * through views() only need to exist; the others must be instances of the class their code casts
 * to. The last checks pin resource numbers that other code uses directly, so any resource change
 * that moves them fails here rather than at run time.
 */
package ru.s8.price

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each screen's layout inflates under its theme and holds every view its activity and helpers look
 * up, of the type it casts to (a missing one would crash the screen on start); the ids the code uses
 * as numbers stay pinned.
 */
@RunWith(RobolectricTestRunner::class)
class ScreenLayoutsTest {

    /**
     * findViewById returns null for an absent id, and isInstance(null) is false. So a missing view
     * and a view of the wrong class fail alike, with the id's entry name as the message.
     */
    private fun assertHolds(theme: Int, layout: Int, vararg views: Pair<Int, Class<out View>>) {
        // Material views check the theme when they inflate. Each layout is therefore inflated
        // under the theme its activity runs with, not the bare application context.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme)
        val root = LayoutInflater.from(context).inflate(layout, null)
        for ((id, type) in views) assertTrue(context.resources.getResourceEntryName(id), type.isInstance(root.findViewById(id)))
    }

    /**
     * Any view is an instance of View, so an entry paired with it tests only that the id is
     * present.
     */
    private val view = View::class.java
    private val text = android.widget.TextView::class.java

    /** Each of [ids] as a view of any type. */
    private fun views(vararg ids: Int) = ids.map { it to view }.toTypedArray()

    @Test
    fun screensHoldTheViewsTheirCodeLooksUp() {
        // The app theme that most screens share.
        val app = R.style.Theme_MyPrice_App
        // The splash layout is inflated under Theme_Y2 instead of the shared app theme.
        assertHolds(R.style.Theme_Y2, R.layout.activity_splash, *views(R.id.splashStatus))
        assertHolds(
            app, R.layout.activity_login, *views(R.id.btn_yandex_login, R.id.progress_indicator, R.id.tv_login_status,
            R.id.btn_trial, R.id.btn_retry, R.id.btn_renew, R.id.spinner_language, R.id.tv_agreement),
        )
        // The main layout takes Theme_S8_Builtin_Main, and each id here only has to be present.
        assertHolds(
            R.style.Theme_S8_Builtin_Main, R.layout.activity_main, *views(R.id.toolbar, R.id.btnStartService,
            R.id.btnStopService, R.id.btnDetectCity, R.id.tvCity, R.id.btnSetup, R.id.cardStatus, R.id.statusIndicator,
            R.id.tvStatus, R.id.tvActionHint, R.id.tvLocationSummary, R.id.tvSubtitle, R.id.cardTariffSelector,
            R.id.cardLink, R.id.btnLocationPrimary, R.id.btnLocationSecondary, R.id.locationButtonsLayout,
            R.id.tvAppName, R.id.cardReferral, R.id.btnTelegram, R.id.tvReferralCode, R.id.tvReferralStats,
            R.id.tvFooter, R.id.layoutEnterCode, R.id.etReferralCode, R.id.btnReferralApply,
            R.id.tvReferralApplyResult, R.id.btnWelcome, R.id.autoMinTariff, R.id.cardModeSelector, R.id.btnStopPrice,
            R.id.mapView, R.id.home_map_wrap, R.id.home_map_status, R.id.home_current_location, R.id.home_zoom_in,
            R.id.home_zoom_out),
        )
        assertHolds(
            app, R.layout.activity_permissions, *views(R.id.toolbar, R.id.btn_restricted_settings, R.id.btn_accessibility,
            R.id.btn_overlay, R.id.btn_location, R.id.btn_battery, R.id.btn_autostart, R.id.card_all_granted),
        )
        assertHolds(
            app, R.layout.activity_settings, *views(R.id.settingsToolbar, R.id.changeCityBtn, R.id.logSwitch,
            R.id.logScrollView, R.id.logTextView, R.id.yandexGoSection, R.id.yandexGoStatus, R.id.setupButton,
            R.id.greenKmEdit, R.id.redKmEdit, R.id.greenHourEdit, R.id.redHourEdit, R.id.hideWidgetSwitch,
            R.id.languageSpinner, R.id.currencySpinner, R.id.logoutButton, R.id.updateVersionText, R.id.privacyButton,
            R.id.supportButton, R.id.sendLogButton, R.id.currencyLabel, R.id.greenKmLayout, R.id.redKmLayout,
            R.id.greenHourLayout, R.id.redHourLayout),
        )
        // From here on, entries name the class the code casts to, for example TextInputEditText
        // for the promo input and MaterialButton for its apply button.
        assertHolds(
            app, R.layout.activity_subscription, R.id.toolbar to MaterialToolbar::class.java, R.id.tvWeeklyOldPrice to text,
            R.id.tvWeeklyPrice to text, R.id.tvMonthlyOldPrice to text, R.id.tvMonthlyPrice to text,
            R.id.progressIndicator to view, R.id.tvSubStatus to text, R.id.cardWeekly to view, R.id.cardMonthly to view,
            R.id.cardKazakhstanPayment to view, R.id.btnWeekly to view, R.id.btnMonthly to view,
            R.id.btnKazakhstanWhatsApp to view, R.id.btnKazakhstanTelegram to view, R.id.btnTrial to view,
            R.id.promoCodeInput to TextInputEditText::class.java, R.id.btnPromoApply to MaterialButton::class.java,
            R.id.tvPromoResult to text, R.id.tvPaymentUid to text,
        )
        // The renew and logout buttons must be Buttons, and the payments list a RecyclerView.
        assertHolds(
            app, R.layout.activity_profile, R.id.toolbar to MaterialToolbar::class.java, R.id.tvAccountName to text,
            R.id.tvAccountEmail to text, R.id.tvAccountUid to text, R.id.tvSubStatus to text, R.id.tvSubExpiry to text,
            R.id.btnRenew to android.widget.Button::class.java, R.id.tvNoPayments to text,
            R.id.rvPayments to RecyclerView::class.java, R.id.progressBar to view, R.id.btnLogout to android.widget.Button::class.java,
        )
        // Every tariffs view is checked by class, including the spinner, scroll view and container
        // layout.
        assertHolds(
            app, R.layout.activity_tariffs, R.id.spinnerCity to Spinner::class.java,
            R.id.progressBar to android.widget.ProgressBar::class.java, R.id.tvStatus to text,
            R.id.scrollView to android.widget.ScrollView::class.java, R.id.containerLayout to LinearLayout::class.java,
            R.id.btnUpdate to android.widget.Button::class.java, R.id.btnClose to android.widget.Button::class.java,
        )
        assertHolds(
            app, R.layout.activity_order_history, R.id.historyTopAppBar to MaterialToolbar::class.java,
            R.id.orderHistoryRecycler to RecyclerView::class.java, R.id.periodButton to MaterialButton::class.java,
            R.id.factFilterGroup to ChipGroup::class.java, R.id.fact_all to view, R.id.fact_with to view,
            R.id.fact_without to view, R.id.historyEmptyView to text, R.id.historyListPane to view,
            R.id.historyDetailPane to view, R.id.historyDetailContent to LinearLayout::class.java,
            R.id.filterStatsView to text, R.id.screenFormulaStatsView to text,
        )
        // AppUtils.setupBottomNavigation inflates the bar and finds it by these pinned numbers.
        assertHolds(app, 2131492923, *views(2131296573))
        // BackendAdapter falls back to this number for "all orders"; the helpers show these strings.
        assertEquals(2131296557, R.id.fact_all)
        // The two lists are compared position by position, so each number stays tied to the string
        // in the same place.
        assertEquals(
            listOf(2131886611, 2131886615, 2131886618, 2131886626, 2131886517, 2131886530),
            listOf(
                R.string.sub_poll_activated, R.string.sub_payment_error, R.string.sub_poll_extended,
                R.string.sub_poll_timeout, R.string.profile_sub_none, R.string.profile_sub_none_hint,
            ),
        )
    }
}
