package app.webview

import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

/**
 * Adds the device-proof session of the API plane to each request tagged with a [ProofContext], and
 * hands a 401 "device_proof" reply to [DeviceAuth.handleUnauthorized] so the refused session is
 * dropped.
 */
class ProofSessionInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        val proof = request.tag(ProofContext::class.java) ?: return chain.proceed(request)
        SessionStore.proofSession(ApiTarget.API)?.let {
            request = request.newBuilder().header("X-S8-Proof-Session", it).build()
        }
        val response = chain.proceed(request)
        if (response.code == 401) {
            val reason = runCatching { JSONObject(response.peekBody(4096).string()).optString("reason") }.getOrNull()
            DeviceAuth.handleUnauthorized(proof.appContext, request, response.code, reason)
        }
        return response
    }
}
