package ru.s8.price

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The subscription screen's status and confirmation texts. */
object SubscriptionMessageRules {

    /** An epoch-seconds expiry as dd.MM.yyyy. */
    private fun date(expiresAt: Long): String =
        SimpleDateFormat("dd.MM.yyyy", Locale("ru")).format(Date(expiresAt * 1000L))

    private fun plan(planName: String, planCode: String?): String = planName.ifBlank { planCode.orEmpty() }

    /**
     * For an already active plan: when the plan asked for would end later than the known expiry, the
     * text names the later date as the extension.
     */
    fun activeStatusText(
        planCode: String,
        planName: String,
        priceRub: Long?,
        currentExpiresAt: Long,
        requestedExpiresAt: Long,
    ): String {
        val head = "Подписка «${plan(planName, planCode)}» активна до ${date(currentExpiresAt)}"
        return if (requestedExpiresAt > currentExpiresAt) {
            head + "\nПосле оплаты${priceRub?.let { " $it ₽" } ?: ""} — до ${date(requestedExpiresAt)}"
        } else head
    }

    fun confirmationPaymentMessage(planName: String, priceRub: Long?, days: String?): String =
        "Оформить подписку «$planName»" +
            (days?.let { " на $it дн." } ?: "") +
            (priceRub?.let { " за $it ₽" } ?: "") + "?"

    fun paymentActivatedStatus(planCode: String, expiresAt: Long): String =
        "Оплата получена. Подписка «$planCode» активна до ${date(expiresAt)}"

    fun trialActivatedText(planName: String, planCode: String, days: Int?, priceRub: Long?, expiresAt: Long): String =
        "Подписка «${plan(planName, planCode)}»" + (days?.let { " на $it дн." } ?: "") +
            " активна до ${date(expiresAt)}" + (priceRub?.let { ", далее $it ₽" } ?: "")
}
