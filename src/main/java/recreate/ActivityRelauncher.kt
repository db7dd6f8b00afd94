/*
 * Holds the main-thread handler and the framework members an activity relaunch needs, found by
 * reflection on ActivityThread and Activity; the three methods are looked up when the object
 * loads, the two fields on first use.
 */
package recreate

import android.app.Activity
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * The framework members an activity relaunch below API 28 reaches by reflection; a member the
 * platform lacks is null (the fields throw on first use).
 */
object ActivityRelauncher {
    @JvmField val mainHandler = Handler(Looper.getMainLooper())

    private val activityThread: Class<*>? = runCatching { Class.forName("android.app.ActivityThread") }.getOrNull()

    val tokenField: Field by lazy { Activity::class.java.getDeclaredField("mToken").apply { isAccessible = true } }

    val mainThreadField: Field by lazy { Activity::class.java.getDeclaredField("mMainThread").apply { isAccessible = true } }

    @JvmField val stopMethodPrimary: Method? = method("performStopActivity", IBinder::class.java, Boolean::class.java, String::class.java)

    @JvmField val stopMethodSecondary: Method? = method("performStopActivity", IBinder::class.java, Boolean::class.java)

    /**
     * Boolean::class.java and Int::class.java give the primitive boolean and int classes, so only
     * a method declared with primitive parameters matches.
     */
    @JvmField val requestRelaunchMethod: Method? = method(
        "requestRelaunchActivity", IBinder::class.java, List::class.java, List::class.java, Int::class.java,
        Boolean::class.java, android.content.res.Configuration::class.java, android.content.res.Configuration::class.java,
        Boolean::class.java, Boolean::class.java,
    )

    /**
     * A missing ActivityThread makes the safe call give null, and runCatching turns any failed
     * lookup into null too.
     */
    private fun method(name: String, vararg types: Class<*>): Method? =
        runCatching { activityThread?.getDeclaredMethod(name, *types)?.apply { isAccessible = true } }.getOrNull()
}
