package app.webview

import android.content.Context

/** Request tag naming the app context that ProofSessionInterceptor signs a request for. */
class ProofContext(val appContext: Context)
