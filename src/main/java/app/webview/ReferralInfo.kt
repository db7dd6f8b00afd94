package app.webview

/** The account's referral code, its share link, how many joined with it and the days earned. */
data class ReferralInfo(val code: String, val shareUrl: String, val invitedCount: Int, val daysEarned: Int)
