package accessibility.screen

import android.content.ComponentName
import android.content.Context
import android.os.Process
import android.os.SystemClock
import android.provider.Settings

/**
 * Keeps the price service's connection state (session, process, heartbeat) in the "a11y_state"
 * preferences, so that the main and permissions screens can tell a running service from a switched
 * on but unbound or a frozen one.
 */
object AccessibilityServiceTracker {
    private const val PREFS = "a11y_state"
    /** The price service as the system settings name it. */
    const val SERVICE_CLASS = "ru.landador.service.YandexProAccessibilityService"
    /** A heartbeat older than this marks a connected session as stale. */
    const val STALE_AFTER_MS = 60_000L
    /** A start request older than this no longer counts as connecting. */
    const val CONNECTING_TIMEOUT_MS = 15_000L

    /** Whether the system settings list this app's service among the enabled ones. */
    fun isAccessibilityServiceEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val component = ComponentName(context.packageName, SERVICE_CLASS)
        return enabled.split(':').any { ComponentName.unflattenFromString(it.trim()) == component }
    }

    /**
     * CONNECTED needs a session of this process whose heartbeat is younger than [STALE_AFTER_MS];
     * an older one is STALE, and a session of a dead process counts as not bound.
     */
    fun currentStatus(context: Context): ServiceConnectionSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val enabled = isAccessibilityServiceEnabled(context)
        val now = SystemClock.elapsedRealtime()
        val sessionId = prefs.getString("session_id", null)
        val pid = prefs.getInt("pid", 0)
        val connectedAt = prefs.getLong("connected_at", 0L)
        val heartbeat = prefs.getLong("heartbeat_at", 0L)
        val reason = prefs.getString("reason", "") ?: ""
        val age = if (heartbeat > 0L) now - heartbeat else Long.MAX_VALUE
        val connecting = prefs.getLong("connecting_at", 0L).let { it > 0L && now - it < CONNECTING_TIMEOUT_MS }
        val status = when {
            sessionId != null && pid == Process.myPid() && age < STALE_AFTER_MS -> ConnectionState.CONNECTED
            connecting -> ConnectionState.CONNECTING
            sessionId != null && pid == Process.myPid() -> ConnectionState.STALE
            enabled -> ConnectionState.ENABLED_DISCONNECTED
            else -> ConnectionState.DISABLED
        }
        return ServiceConnectionSnapshot(status, enabled, sessionId, pid, connectedAt, heartbeat, age, reason)
    }

    /** The main screen asked for a start; CONNECTING holds until the service connects or time runs out. */
    fun markConnecting(context: Context, reason: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("connecting_at", SystemClock.elapsedRealtime()).putString("reason", reason).apply()
    }

    /** The service connected: a new session of this process starts with a fresh heartbeat. */
    fun markConnected(context: Context, sessionId: String) {
        val now = SystemClock.elapsedRealtime()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("session_id", sessionId).putInt("pid", Process.myPid())
            .putLong("connected_at", now).putLong("heartbeat_at", now)
            .putLong("connecting_at", 0L).putString("reason", "connected").apply()
    }

    fun heartbeat(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("heartbeat_at", SystemClock.elapsedRealtime()).apply()
    }

    /** The service was unbound or destroyed; its session ends. */
    fun markDisconnected(context: Context, reason: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .remove("session_id").putInt("pid", 0).putLong("heartbeat_at", 0L)
            .putLong("connecting_at", 0L).putString("reason", reason).apply()
    }
}
