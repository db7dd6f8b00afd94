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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The subscription, profile, tariff and history layouts inflate under the app theme and hold each
 * view their code looks up, of the type it casts to; the ids the code uses as numbers stay pinned.
 */
@RunWith(RobolectricTestRunner::class)
class AccountScreensLayoutsTest {

    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MyPrice_App)

    private fun assertHolds(layout: Int, vararg views: Pair<Int, Class<out View>>) {
        val root = LayoutInflater.from(context).inflate(layout, null)
        for ((id, type) in views) {
            val name = context.resources.getResourceEntryName(id)
            assertTrue(name, type.isInstance(root.findViewById(id)))
        }
    }

    private val view = View::class.java
    private val text = android.widget.TextView::class.java

    @Test
    fun screensHoldTheViewsTheirCodeLooksUp() {
        assertHolds(
            R.layout.activity_subscription, R.id.toolbar to MaterialToolbar::class.java, R.id.tvWeeklyOldPrice to text,
            R.id.tvWeeklyPrice to text, R.id.tvMonthlyOldPrice to text, R.id.tvMonthlyPrice to text,
            R.id.progressIndicator to view, R.id.tvSubStatus to text, R.id.cardWeekly to view, R.id.cardMonthly to view,
            R.id.cardKazakhstanPayment to view, R.id.btnWeekly to view, R.id.btnMonthly to view,
            R.id.btnKazakhstanWhatsApp to view, R.id.btnKazakhstanTelegram to view, R.id.btnTrial to view,
            R.id.promoCodeInput to TextInputEditText::class.java, R.id.btnPromoApply to MaterialButton::class.java,
            R.id.tvPromoResult to text, R.id.tvPaymentUid to text,
        )
        assertHolds(
            R.layout.activity_profile, R.id.toolbar to MaterialToolbar::class.java, R.id.tvAccountName to text,
            R.id.tvAccountEmail to text, R.id.tvAccountUid to text, R.id.tvSubStatus to text, R.id.tvSubExpiry to text,
            R.id.btnRenew to android.widget.Button::class.java, R.id.tvNoPayments to text,
            R.id.rvPayments to RecyclerView::class.java, R.id.progressBar to view, R.id.btnLogout to android.widget.Button::class.java,
        )
        assertHolds(
            R.layout.activity_tariffs, R.id.spinnerCity to Spinner::class.java,
            R.id.progressBar to android.widget.ProgressBar::class.java, R.id.tvStatus to text,
            R.id.scrollView to android.widget.ScrollView::class.java, R.id.containerLayout to LinearLayout::class.java,
            R.id.btnUpdate to android.widget.Button::class.java, R.id.btnClose to android.widget.Button::class.java,
        )
        assertHolds(
            R.layout.activity_order_history, R.id.historyTopAppBar to MaterialToolbar::class.java,
            R.id.orderHistoryRecycler to RecyclerView::class.java, R.id.periodButton to MaterialButton::class.java,
            R.id.factFilterGroup to ChipGroup::class.java, R.id.fact_all to view, R.id.fact_with to view,
            R.id.fact_without to view, R.id.historyEmptyView to text, R.id.historyListPane to view,
            R.id.historyDetailPane to view, R.id.historyDetailContent to LinearLayout::class.java,
            R.id.filterStatsView to text, R.id.screenFormulaStatsView to text,
        )
    }

    @Test
    fun numbersTheCodeUsesNameTheirResources() {
        // BackendAdapter falls back to this number for "all orders"; the helpers show these strings.
        assertEquals(2131296557, R.id.fact_all)
        assertEquals(
            listOf(2131886611, 2131886615, 2131886618, 2131886626, 2131886517, 2131886530),
            listOf(
                R.string.sub_poll_activated, R.string.sub_payment_error, R.string.sub_poll_extended,
                R.string.sub_poll_timeout, R.string.profile_sub_none, R.string.profile_sub_none_hint,
            ),
        )
    }
}
