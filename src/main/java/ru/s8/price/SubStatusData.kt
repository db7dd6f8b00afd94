package ru.s8.price

import org.json.JSONObject

/**
 * The account's subscription: status ("active", "none", "expired", ...), plan, its price in roubles
 * and length in days as the server sends them, expiry in epoch seconds, the Yandex uid and whether
 * a trial can still be taken.
 */
data class SubStatusData(
    val status: String,
    val planCode: String,
    val planName: String,
    val priceRub: String?,
    val days: String?,
    val expiresAt: Long,
    val yandexUid: String,
    val trialAvailable: Boolean,
) {
    val isActive: Boolean get() = status == "active"

    companion object {
        fun fromJson(json: JSONObject) = SubStatusData(
            json.optString("status", "none"),
            json.optString("plan_code", ""),
            json.optString("plan_name", ""),
            json.optString("price_rub", "").ifEmpty { null },
            json.optString("days", "").ifEmpty { null },
            json.optLong("expires_at", 0L),
            json.optString("yandex_uid", ""),
            json.optBoolean("trial_available", false),
        )
    }
}
