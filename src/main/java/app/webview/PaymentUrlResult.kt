package app.webview

/** The payment page to open, or an empty URL and the reason none was created. */
data class PaymentUrlResult(val paymentUrl: String, val reason: String?)
