package app.webview

/** One payment of the account: id, amount in roubles, plan type, status and ISO creation time. */
data class PaymentHistoryItem(
    val paymentId: String,
    val amount: Double,
    val type: String,
    val status: String,
    val createdAt: String,
)
