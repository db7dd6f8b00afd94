/*
 * Carries an activation reply; outcome defaults to SERVER and httpCode to 0.
 */
package app.webview

data class ActivateResult(val status: String,
						val reason: String,
						val licenseType: String,
						val expiresAt: Long,
						val outcome: ErrorKind = ErrorKind.SERVER,
						val httpCode: Int = 0)
