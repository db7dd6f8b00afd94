package testsupport

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.room.MultiInstanceInvalidationService
import app.webview.OAuthExchange
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.s8.price.database.OrderDatabase

/**
 * Signs in with an OAuth code as the login screen does, against the server ApiTarget points at, and
 * stores the token; returns it.
 */
fun signIn(code: String): String {
    val ctx = RuntimeEnvironment.getApplication()
    val token = OAuthExchange(ctx, code, "verifier").exchange()!!
    ctx.getSharedPreferences("s8_auth", Context.MODE_PRIVATE).edit().putString("access_token", token).commit()
    return token
}

/** Robolectric binds no declared service by itself: hands it Room's multi-instance invalidation service. */
fun bindRoomInvalidationService() {
    val app = RuntimeEnvironment.getApplication()
    val binder = Robolectric.setupService(MultiInstanceInvalidationService::class.java).onBind(Intent())
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MultiInstanceInvalidationService::class.java), binder)
}

/** Closes the process-wide OrderDatabase and forgets it, so the next test opens its own file. */
fun resetOrderDatabase() {
    val field = OrderDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as OrderDatabase?)?.close()
    field.set(null, null)
}

/**
 * Forgets the FileProvider path roots that an earlier test cached for its own files directory, since
 * the provider keeps them in a static map for the life of the class loader.
 */
fun resetFileProviderRoots() {
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** Runs the main looper until [condition] holds, for at most [rounds] rounds 20 ms apart. */
fun waitUntil(rounds: Int, condition: () -> Boolean) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("condition not met")
}

/**
 * Writes a paid, confirmed subscription snapshot for this device, as SubscriptionStatusFetcher caches
 * an active answer: test code alone grants access (the backend stand-in stays unpaid).
 */
fun grantPaidAccess() {
    val ctx = RuntimeEnvironment.getApplication()
    ctx.getSharedPreferences("s8_subscription_access", Context.MODE_PRIVATE).edit().putString("status", "active")
        .putString("device_id", app.webview.S8Api.getDeviceId(ctx)).putLong("expires_at", System.currentTimeMillis() / 1000L + 86_400L)
        .putLong("confirmed_at", System.currentTimeMillis()).commit()
}
