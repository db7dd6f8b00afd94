/*
 * Drives the subscription screen: it shows the plan cards, or a contacts card when the saved
 * city's country code is kz, and calls SubscriptionApi from a main-thread coroutine scope for
 * status, trial, promo and payment requests. A purchase goes from checkSubscription to a
 * confirmation dialog, and then initPayment opens the returned payment page in another app. The
 * return deep link reaches handleCallbackIntent through onCreate or onNewIntent, and that starts
 * one status poll guarded by paymentStarted. The status, trial and promo requests disable their
 * buttons and show the shared progress indicator while pending, then write the outcome into
 * tvSubStatus or tvPromoResult. errorMessage and promoMessage turn server reason codes into
 * Russian texts.
 */
package ru.s8.price

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StrikethroughSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import app.pricing.CityContextStore
import app.pricing.CityRegistry
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

class SubscriptionActivity : AppCompatActivity() {

    /**
     * Expiry time of the current subscription. It starts from the current_expires_at extra, or 0
     * when that extra is absent, and each successful status check in checkSubscription overwrites
     * it.
     */
    var currentExpiresAt: Long = 0
    /**
     * Set only when a matching deep-link callback arrives. onResume reads it to start polling if a
     * callback was seen but polling has not begun.
     */
    private var callbackReceived = false
    /**
     * Set to true the first time startPaymentPolling runs and checked on entry. A second callback
     * or a later resume therefore does not launch another poll.
     */
    var paymentStarted = false
    /** Cleared by SubscriptionPollingCoroutine when its status poll ends. */
    var isPolling = false

    /**
     * Uses the main dispatcher, so code after each suspending API call can touch views directly.
     * SupervisorJob keeps one failing request from cancelling the others. onDestroy cancels the
     * scope so pending results never reach destroyed views.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Carries the delayed finish after a confirmed payment. onDestroy clears its queue so that
     * finish cannot run after the activity is gone.
     */
    val mainHandler = Handler(Looper.getMainLooper())

    // Views
    private lateinit var tvWeeklyOldPrice: TextView
    private lateinit var tvMonthlyOldPrice: TextView
    lateinit var progressIndicator: View
    lateinit var tvSubStatus: TextView
    private lateinit var cardWeekly: View
    private lateinit var cardMonthly: View
    private lateinit var cardKazakhstanPayment: View
    lateinit var btnWeekly: View
    lateinit var btnMonthly: View
    private lateinit var btnKazakhstanWhatsapp: View
    private lateinit var btnKazakhstanTelegram: View
    lateinit var btnTrial: View
    private lateinit var promoCodeInput: TextInputEditText
    private lateinit var btnPromoApply: MaterialButton
    private lateinit var tvPromoResult: TextView
    private lateinit var tvPaymentUid: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subscription)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        toolbar.setNavigationOnClickListener { finish() }

        tvWeeklyOldPrice = findViewById(R.id.tvWeeklyOldPrice)
        findViewById<TextView>(R.id.tvWeeklyPrice)
        tvMonthlyOldPrice = findViewById(R.id.tvMonthlyOldPrice)
        findViewById<TextView>(R.id.tvMonthlyPrice)
        progressIndicator = findViewById(R.id.progressIndicator)
        tvSubStatus = findViewById(R.id.tvSubStatus)
        cardWeekly = findViewById(R.id.cardWeekly)
        cardMonthly = findViewById(R.id.cardMonthly)
        cardKazakhstanPayment = findViewById(R.id.cardKazakhstanPayment)
        btnWeekly = findViewById(R.id.btnWeekly)
        btnMonthly = findViewById(R.id.btnMonthly)
        btnKazakhstanWhatsapp = findViewById(R.id.btnKazakhstanWhatsApp)
        btnKazakhstanTelegram = findViewById(R.id.btnKazakhstanTelegram)
        btnTrial = findViewById(R.id.btnTrial)
        promoCodeInput = findViewById(R.id.promoCodeInput)
        btnPromoApply = findViewById(R.id.btnPromoApply)
        tvPromoResult = findViewById(R.id.tvPromoResult)
        tvPaymentUid = findViewById(R.id.tvPaymentUid)

        // Apply strikethrough on old prices
        val oldWeekly = SpannableString("500₽")
        // The span covers the whole string, so for "500₽" it runs from index 0 to 4 and strikes
        // through the sign as well.
        oldWeekly.setSpan(StrikethroughSpan(), 0, oldWeekly.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvWeeklyOldPrice.text = oldWeekly
        val oldMonthly = SpannableString("1667₽")
        oldMonthly.setSpan(StrikethroughSpan(), 0, oldMonthly.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvMonthlyOldPrice.text = oldMonthly
        // Chooses between the plan cards and the contacts card before any button can be pressed.
        updateCardVisibility()
        val prefs = getSharedPreferences("s8_yandex_profile", MODE_PRIVATE)
        val profileJson = prefs.getString("profile_json", null)
        // A missing profile gives JSONObject(""), which throws; runCatching turns that into "". A
        // profile without uid also yields "". Either way updateYandexUid then shows its
        // placeholder.
        val ownUid = runCatching { JSONObject(profileJson ?: "").optString("uid", "") }.getOrDefault("")
        updateYandexUid(ownUid)

        btnWeekly.setOnClickListener { checkSubscription("weekly") }
        btnMonthly.setOnClickListener { checkSubscription("monthly") }
        btnKazakhstanWhatsapp.setOnClickListener { openUrl("https://wa.me/70000000000") }
        btnKazakhstanTelegram.setOnClickListener { openUrl("https://t.me/example_support") }
        btnTrial.setOnClickListener { activateTrial() }

        btnPromoApply.setOnClickListener { applyPromoCode() }

        // Получаем текущую подписку из Intent
        currentExpiresAt = intent?.getLongExtra("current_expires_at", 0L) ?: 0L

        // Hides the trial button only when the result is a SubStatusData with isActive true. The
        // safe cast sends any other result to false, which keeps the button visible.
        scope.launch {
            val result = SubscriptionApi.getTrialStatus()
            if ((result as? SubStatusData)?.isActive ?: false) {
                btnTrial.isVisible = false
            }
        }

        // Обработка deep link callback
        handleCallbackIntent()
    }

    /**
     * Cancelling the scope stops any request that is still waiting. Clearing the handler drops a
     * pending finish that was posted after payment.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // handleCallbackIntent reads the activity's intent property, so the new intent must be
        // stored first or the old data would be checked again.
        setIntent(intent)
        handleCallbackIntent()
    }

    override fun onResume() {
        super.onResume()
        // Re-reads the saved city on every resume, so the card choice follows whatever city is
        // stored at that moment.
        updateCardVisibility()
        if (callbackReceived && !paymentStarted) {
            startPaymentPolling()
        }
    }

    /**
     * Plan cards and the contacts card are mutually exclusive: exactly one group is visible for a
     * given country result.
     */
    private fun updateCardVisibility() {
        val kazakhstan = isKazakhstan()
        cardWeekly.isVisible = !kazakhstan
        cardMonthly.isVisible = !kazakhstan
        cardKazakhstanPayment.isVisible = kazakhstan
    }

    private fun isKazakhstan(): Boolean {
        val ctx = CityContextStore.loadCityContext(this)
        // tariffCity takes precedence, and settlement is used only when tariffCity is blank. If
        // both are blank, no registry lookup is made and the result is false.
        val city = ctx.tariffCity.ifBlank { ctx.settlement }
        // For example, a registry code of "KZ" becomes "kz" and matches. Any other code, or an
        // empty one, gives false.
        val cc = if (city.isBlank()) "" else CityRegistry.getCountryCode(city).lowercase(Locale.ROOT)
        return cc.equals("kz", ignoreCase = true)
    }

    /**
     * Any exception from startActivity, for instance when no app handles the URL, is turned into a
     * status message instead of crashing.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            tvSubStatus.text = getString(R.string.sub_open_link_failed)
            tvSubStatus.isVisible = true
        }
    }

    /**
     * Only an intent whose data has exactly scheme ru.s8.price, host pay and path /callback
     * counts. A path of "/callback/" or an intent with no data is ignored.
     */
    private fun handleCallbackIntent() {
        val data = intent?.data ?: return
        if (data.scheme == "ru.s8.price" && data.host == "pay" && data.path == "/callback") {
            callbackReceived = true
            startPaymentPolling()
        }
    }

    /**
     * Refreshes the card visibility first and rechecks the country, so a city change made while
     * the screen was open shows the contacts text instead of sending a request.
     */
    private fun checkSubscription(planCode: String) {
        updateCardVisibility()
        if (isKazakhstan()) {
            tvSubStatus.text = getString(R.string.sub_kz_contacts)
            tvSubStatus.isVisible = true
            return
        }
        if (planCode == "weekly" && isKazakhstan()) {
            tvSubStatus.text = errorMessage("weekly_unavailable_country")
            tvSubStatus.isVisible = true
            return
        }
        // All three purchase buttons stay disabled until the status answer arrives, which blocks
        // parallel status requests.
        btnWeekly.isEnabled = false
        btnMonthly.isEnabled = false
        btnTrial.isEnabled = false
        progressIndicator.isVisible = true
        tvSubStatus.isVisible = false
        scope.launch {
            val result = SubscriptionApi.getStatus(planCode)
            // The indicator is hidden as soon as the status answer arrives. The later payment-init
            // request runs without it.
            progressIndicator.isVisible = false
            when (result) {
                is SubscriptionResult.Success<*> -> {
                    val data = result.data as SubStatusData
                    currentExpiresAt = data.expiresAt
                    btnWeekly.isEnabled = true
                    btnMonthly.isEnabled = true
                    btnTrial.isEnabled = true

                    // priceRub arrives as a string. toLongOrNull turns a non-numeric value into
                    // null rather than throwing.
                    if (data.isActive) {
                        tvSubStatus.text = SubscriptionMessageRules.activeStatusText(
                            planCode = planCode,
                            planName = data.planName,
                            priceRub = data.priceRub?.toLongOrNull(),
                            currentExpiresAt = currentExpiresAt,
                            requestedExpiresAt = data.expiresAt
                        )
                        tvSubStatus.isVisible = true
                    } else {
                        // Показываем confirmation dialog
                        val message = SubscriptionMessageRules.confirmationPaymentMessage(
                            planName = data.planName,
                            priceRub = data.priceRub?.toLongOrNull(),
                            days = data.days
                        )
                        // Cancel only dismisses the dialog and sends no request. Pay starts
                        // initPayment in the same scope for the same planCode.
                        MaterialAlertDialogBuilder(this@SubscriptionActivity)
                            .setTitle(R.string.sub_confirm_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.sub_confirm_pay) { _, _ ->
                                scope.launch {
                                    // A successful init opens paymentUrl outside the app. The
                                    // result is picked up later, when the deep-link callback
                                    // starts startPaymentPolling.
                                    val initResult = SubscriptionApi.initPayment(planCode)
                                    if (initResult is SubscriptionResult.Success<*>) {
                                        val initData = initResult.data as PaymentInitData
                                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(initData.paymentUrl))
                                        startActivity(intent)
                                        btnWeekly.isEnabled = true
                                        btnMonthly.isEnabled = true
                                        btnTrial.isEnabled = true
                                        progressIndicator.isVisible = false
                                        tvSubStatus.text = getString(R.string.sub_payment_page_opened)
                                        tvSubStatus.isVisible = true
                                    } else if (initResult is SubscriptionResult.Failure<*>) {
                                        // This reason gets a fixed text; all others go
                                        // through errorMessage.
                                        val failureMessage = if (initResult.reason == "already_subscribed") {
                                            "Подписка уже активна"
                                        } else {
                                            // Unknown reasons are shown as they arrive. See
                                            // errorMessage for the blank and network cases.
                                            errorMessage(initResult.reason)
                                        }
                                        tvSubStatus.text = failureMessage
                                        tvSubStatus.isVisible = true
                                        btnWeekly.isEnabled = true
                                        btnMonthly.isEnabled = true
                                        btnTrial.isEnabled = true
                                        progressIndicator.isVisible = false
                                    }
                                }
                            }
                            .setNegativeButton("Отмена", null)
                            .show()
                    }
                }
                is SubscriptionResult.Failure<*> -> {
                    // Maps the status failure reason to text. The indicator was already hidden
                    // above, so only the buttons need re-enabling.
                    tvSubStatus.text = errorMessage(result.reason)
                    tvSubStatus.isVisible = true
                    btnWeekly.isEnabled = true
                    btnMonthly.isEnabled = true
                    btnTrial.isEnabled = true
                }
            }
        }
    }

    /**
     * Runs at most once per activity instance because of paymentStarted. The waiting text is shown
     * immediately, before the poll returns.
     */
    private fun startPaymentPolling() {
        if (paymentStarted) return
        paymentStarted = true
        progressIndicator.isVisible = true
        tvSubStatus.text = getString(R.string.sub_payment_waiting)
        tvSubStatus.isVisible = true

        scope.launch {
            // Only a Success carrying an active SubStatusData counts as paid. A failure, an
            // inactive status or any other result falls through to the neutral message below.
            val pollResult = SubscriptionApi.pollStatus(30)
            if (pollResult is SubscriptionResult.Success<*>) {
                val data = pollResult.data as SubStatusData
                if (data.isActive) {
                    progressIndicator.isVisible = false
                    tvSubStatus.text = SubscriptionMessageRules.paymentActivatedStatus(
                        planCode = data.planCode,
                        expiresAt = data.expiresAt
                    )
                    Toast.makeText(this@SubscriptionActivity, R.string.sub_payment_success, Toast.LENGTH_LONG).show()
                    // Keeps the screen open for 2000 ms after the toast appears, then finishes.
                    // The post goes through mainHandler so that onDestroy can drop it.
                    mainHandler.postDelayed({ finish() }, 2000L)
                    return@launch
                }
            }
            // paymentStarted stays true here, so onResume will not start a second poll after this
            // message.
            progressIndicator.isVisible = false
            tvSubStatus.text = "Статус оплаты обновится автоматически после подтверждения"
            tvSubStatus.isVisible = true
        }
    }

    /**
     * Same disable and progress pattern as checkSubscription, but for the trial request.
     */
    private fun activateTrial() {
        btnTrial.isEnabled = false
        btnWeekly.isEnabled = false
        btnMonthly.isEnabled = false
        progressIndicator.isVisible = true
        tvSubStatus.isVisible = false
        scope.launch {
            val result = SubscriptionApi.activateTrial()
            progressIndicator.isVisible = false
            when (result) {
                is SubscriptionResult.Success<*> -> {
                    val data = result.data as SubStatusData
                    btnWeekly.isEnabled = true
                    btnMonthly.isEnabled = true
                    btnTrial.isEnabled = true
                    if (data.isActive) {
                        tvSubStatus.text = SubscriptionMessageRules.trialActivatedText(
                            planName = data.planName,
                            planCode = data.planCode,
                            days = data.days?.toIntOrNull(),
                            priceRub = data.priceRub?.toLongOrNull(),
                            expiresAt = data.expiresAt
                        )
                        tvSubStatus.isVisible = true
                        Toast.makeText(this@SubscriptionActivity, R.string.sub_trial_activated, Toast.LENGTH_LONG).show()
                    } else {
                        // A successful response with isActive false is treated as a refusal with
                        // its own text, not as an error code.
                        tvSubStatus.text = "Пробный период не активирован"
                        tvSubStatus.isVisible = true
                    }
                }
                is SubscriptionResult.Failure<*> -> {
                    tvSubStatus.text = errorMessage(result.reason)
                    tvSubStatus.isVisible = true
                    btnWeekly.isEnabled = true
                    btnMonthly.isEnabled = true
                    btnTrial.isEnabled = true
                    // The promo button is re-enabled here as well, only on this failure path.
                    btnPromoApply.isEnabled = true
                }
            }
        }
    }

    private fun applyPromoCode() {
        // Surrounding spaces are trimmed, so "  " becomes "" and takes the empty-code branch
        // without any request.
        val code = promoCodeInput.text?.toString()?.trim().orEmpty()
        if (code.isBlank()) {
            tvPromoResult.text = getString(R.string.sub_promo_empty)
            tvPromoResult.setTextColor(getColor(R.color.offline))
            tvPromoResult.isVisible = true
            return
        }

        // Only the promo button is disabled. The purchase and trial buttons stay usable while the
        // promo request runs.
        btnPromoApply.isEnabled = false
        progressIndicator.isVisible = true
        tvPromoResult.isVisible = false

        scope.launch {
            val result = SubscriptionApi.applyPromo(code)
            progressIndicator.isVisible = false
            btnPromoApply.isEnabled = true

            when (result) {
                is SubscriptionResult.Success<*> -> {
                    val data = result.data as SubStatusData
                    // An active result also updates the main subscription status and clears the
                    // input. The success message below is shown whether or not isActive is true.
                    if (data.isActive) {
                        tvSubStatus.text = SubscriptionMessageRules.trialActivatedText(
                            planName = data.planName,
                            planCode = data.planCode,
                            days = data.days?.toIntOrNull(),
                            priceRub = data.priceRub?.toLongOrNull(),
                            expiresAt = data.expiresAt
                        )
                        tvSubStatus.isVisible = true
                        promoCodeInput.text?.clear()
                    }
                    // A trial planCode gives the short text. For any other planCode the days value
                    // is used, and "7" is shown when days is null, e.g. "…на 7 дней".
                    val successMessage = if (data.planCode == "trial") {
                        "Промокод активирован"
                    } else {
                        "Промокод применён. Подписка активирована на ${data.days ?: "7"} дней"
                    }
                    showPromoResult(successMessage, true)
                }
                is SubscriptionResult.Failure<*> -> {
                    // Promo failures use promoMessage, not errorMessage, so the same reason code
                    // can read differently here.
                    showPromoResult(promoMessage(this@SubscriptionActivity, result.reason), false)
                }
            }
        }
    }

    /**
     * Green-coded online colour on success and offline colour on failure, the same colour used for
     * the empty-code warning.
     */
    private fun showPromoResult(message: String, isSuccess: Boolean) {
        tvPromoResult.text = message
        tvPromoResult.setTextColor(getColor(if (isSuccess) R.color.online else R.color.offline))
        tvPromoResult.isVisible = true
    }

    companion object {
        /**
         * Unknown reason codes fall back to a generic "could not apply" text instead of showing
         * the raw code.
         */
        private fun promoMessage(activity: SubscriptionActivity, reason: String): String {
            return when (reason) {
                "promo_disabled" -> "Промокод отключен"
                "already_applied" -> "Код уже применен"
                "promo_unavailable" -> "Промокод недоступен"
                "blocked" -> "Аккаунт заблокирован"
                "self" -> "Нельзя ввести свой код"
                "invalid_code" -> "Код не найден"
                "promo_used" -> "Промокод уже использован"
                "no_token" -> "Войдите в аккаунт заново"
                "not_new" -> "Код друга можно ввести только до первой оплаты"
                else -> "Не удалось применить код"
            }
        }

        /**
         * Several payment failures share one text. "network error" and "" both give the connection
         * text. Any other non-blank reason is shown verbatim, and a whitespace-only reason such as
         * " " gets the generic error text.
         */
        fun errorMessage(reason: String): String {
            return when (reason) {
                "blocked" -> "Доступ заблокирован."
                "weekly_unavailable_country" -> "Для Казахстана оплата доступна через контакты на странице подписки."
                "trial_already_used" -> "Пробный период уже использован на этом устройстве или аккаунте."
                "payment_not_configured" -> "Не удалось создать платеж. Попробуйте позже."
                "payment_create_failed" -> "Не удалось создать платеж. Попробуйте позже."
                "invalid_type" -> "Не удалось создать платеж. Попробуйте позже."
                "user_not_found" -> "Аккаунт не найден. Войдите заново."
                "expired" -> "Подписка истекла."
                "network error" -> "Ошибка подключения. Проверьте интернет."
                "" -> "Ошибка подключения. Проверьте интернет."
                else -> reason.ifBlank { "Произошла ошибка. Попробуйте позже." }
            }
        }
    }

    fun updateYandexUid(uid: String) {
        // A blank uid is shown as "..." inside the sub_payment_uid format string.
        val value = if (uid.isBlank()) "..." else uid
        tvPaymentUid.text = getString(R.string.sub_payment_uid, value)
    }
}
