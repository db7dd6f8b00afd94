package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.webview.ApiTarget
import backend.BackendStandIn
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.s8.price.R
import ru.s8.price.SplashActivity

/**
 * The host's part of starting the app: `mvn -B test -Dtest=Start [-Dcode=<oauth code>] [-Dscreen=<name>]`.
 * Starts the backend stand-in (with the tariff and route pages) on loopback, points the app at it,
 * runs the launcher activity and follows the activities the app starts. With -Dcode it taps the sign-in
 * button and hands the ru.s8.price://oauth/callback link back as the browser would; with -Dscreen
 * (Main, Settings, Subscription, Profile, Tariffs, History, Permissions, Debug) it then opens that
 * screen. The screen reached is printed with its visible texts and saved as target/start/<activity>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class Start {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun start() = BackendStandIn().start().use { backend ->
        ApiTarget.server = backend.url
        testsupport.bindRoomInvalidationService()
        println("backend stand-in at ${backend.url}")

        var screen = follow(Robolectric.buildActivity(SplashActivity::class.java).setup())
        System.getProperty("code")?.let { code ->
            screen.get().findViewById<View>(R.id.btn_yandex_login).performClick()
            println("browser opens ${shadowOf(app).nextStartedActivity?.dataString}")
            screen = follow(screen.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ru.s8.price://oauth/callback?code=$code"))))
        }
        System.getProperty("screen")?.let { name ->
            val cls = if (name == "History") "ru.s8.price.history.OrderHistoryActivity" else "ru.s8.price.${name}Activity"
            screen = follow(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity::class.java)).setup())
        }
        show(screen.get())
    }

    /** Runs the looper for a while, then opens each activity the app started, until none is started. */
    private fun follow(controller: ActivityController<out Activity>): ActivityController<out Activity> {
        println("-> ${controller.get().javaClass.simpleName}")
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(25)
        }
        val next = shadowOf(app).nextStartedActivity ?: return controller
        val cls = next.component?.className ?: return controller.also { println("opens $next") }
        return follow(Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity::class.java), next).setup())
    }

    /** Prints the activity's visible texts and draws its window into target/start/<name>.png. */
    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("on screen: ${activity.javaClass.name}")
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView) (v.text.ifEmpty { if (v is EditText) v.hint ?: "" else "" }).let { if (it.isNotBlank()) println("  $it") }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/${activity.javaClass.simpleName}.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.absolutePath}")
    }
}
