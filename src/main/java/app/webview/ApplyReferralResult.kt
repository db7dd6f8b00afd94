/*
 * Holds a referral reply; type defaults to empty and days to zero.
 */
package app.webview

data class ApplyReferralResult(val status: String, val reason: String, val type: String = "", val days: Int = 0)
