package ru.s8.price

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.AppUtils
import app.pricing.ProfileClickListener
import app.pricing.PaymentsAdapter
import app.pricing.loadPayments
import app.pricing.profileLoader
import app.pricing.runOnIo
import app.pricing.subscriptionStatusTask
import app.webview.PaymentHistoryItem
import app.webview.YandexProfile
import com.google.android.material.appbar.MaterialToolbar
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Profile screen: the Yandex account, the subscription card with renew, the payment history and
 * sign-out. The account shows from the stored profile at once and is refreshed; the subscription
 * and the payments load in parallel, and the progress bar hides once both have finished.
 */
class ProfileActivity : AppCompatActivity() {

    /** The subscription's expiry in epoch seconds, 0 while unknown; renew passes it on. */
    @JvmField
    var expiresAt: Long = 0

    lateinit var tvAccountName: TextView
    lateinit var tvAccountEmail: TextView
    lateinit var tvAccountUid: TextView
    lateinit var tvSubStatus: TextView
    lateinit var tvSubExpiry: TextView
    lateinit var btnRenew: Button
    lateinit var tvNoPayments: TextView
    lateinit var rvPayments: RecyclerView
    lateinit var progressBar: View
    val paymentsAdapter = PaymentsAdapter()

    /** Loads still running: the subscription status and the payment history. */
    private var pendingLoads = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener(ProfileClickListener(this, 0))
        tvAccountName = findViewById(R.id.tvAccountName)
        tvAccountEmail = findViewById(R.id.tvAccountEmail)
        tvAccountUid = findViewById(R.id.tvAccountUid)
        tvSubStatus = findViewById(R.id.tvSubStatus)
        tvSubExpiry = findViewById(R.id.tvSubExpiry)
        btnRenew = findViewById(R.id.btnRenew)
        tvNoPayments = findViewById(R.id.tvNoPayments)
        rvPayments = findViewById(R.id.rvPayments)
        progressBar = findViewById(R.id.progressBar)
        rvPayments.layoutManager = LinearLayoutManager(this)
        rvPayments.adapter = paymentsAdapter
        btnRenew.setOnClickListener(ProfileClickListener(this, 1))
        findViewById<Button>(R.id.btnLogout).setOnClickListener(ProfileClickListener(this, 2))
        AppUtils.setupBottomNavigation(R.id.i_user, this)

        // The account stored at the last sign-in or refresh shows until the refresh answers.
        val stored = runCatching {
            val json = JSONObject(getSharedPreferences("s8_yandex_profile", MODE_PRIVATE).getString("profile_json", null)!!)
            YandexProfile(json.optString("uid"), json.optString("email"), json.optString("login"), json.optString("displayName"))
        }.getOrNull()
        if (stored != null) bindAccount(stored) else tvAccountEmail.setText(R.string.account_loading)

        pendingLoads = 2
        progressBar.isVisible = true
        lifecycleScope.launch { profileLoader(this@ProfileActivity) }
        lifecycleScope.launch { subscriptionStatusTask(this@ProfileActivity) }
        lifecycleScope.launch { loadPayments() }
    }

    fun bindAccount(profile: YandexProfile) {
        tvAccountName.text = profile.displayName.ifBlank { profile.login }
        tvAccountEmail.text = profile.email.ifBlank { getString(R.string.page_dash) }
        tvAccountUid.text = getString(R.string.account_uid, profile.uid.ifBlank { getString(R.string.page_dash) })
    }

    /** The account's payments, newest first; null without a token or on failure. */
    suspend fun fetchPayments(): List<PaymentHistoryItem>? = runOnIo()

    /** Ends one load; the progress bar hides when none is left. */
    fun finishLoading() {
        pendingLoads = (pendingLoads - 1).coerceAtLeast(0)
        progressBar.isVisible = pendingLoads > 0
    }

    companion object {
        /**
         * Shows [status] on the subscription card: an active one in green with its end date, any
         * other in the text colour with the renew button.
         */
        fun applyStatus(profile: ProfileActivity, status: SubStatusData) {
            profile.expiresAt = status.expiresAt
            val active = status.isActive
            profile.tvSubStatus.text = profile.getString(if (active) R.string.sub_active else R.string.sub_inactive)
            profile.tvSubStatus.setTextColor(profile.getColor(if (active) R.color.online else R.color.text))
            profile.tvSubExpiry.text = if (status.expiresAt > 0) {
                profile.getString(
                    R.string.sub_expires,
                    SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(status.expiresAt * 1000L))
                )
            } else {
                ""
            }
            profile.btnRenew.visibility = View.VISIBLE
            profile.btnRenew.text = profile.getString(if (active) R.string.action_renew else R.string.action_subscribe)
        }
    }
}
