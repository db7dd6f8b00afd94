/*
 * Lifecycle callbacks tied to one activity: only the destruction of that exact instance is acted
 * on, and every other lifecycle event is ignored.
 */
package recreate

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches [activity] while it is relaunched: notes the token being recreated and whether the old
 * instance was destroyed.
 */
class RelaunchCallbacks(@JvmField var activity: Activity?) : Application.ActivityLifecycleCallbacks {
    @JvmField var currentlyRecreatingToken: Any? = null
    @JvmField var destroyed = false

    override fun onActivityDestroyed(activity: Activity) {
        // Identity comparison, so the destruction of another instance of the same activity class
        // leaves the state alone; clearing the reference stops this callback from keeping the
        // destroyed activity.
        if (this.activity === activity) {
            this.activity = null
            destroyed = true
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
