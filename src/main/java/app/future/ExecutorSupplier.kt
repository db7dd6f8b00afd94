/*
 * Builds a new object on each call: kind 0 gives a one-thread pool, and any other kind gives a
 * main-looper Handler.
 */
package app.future

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

class ExecutorSupplier(private val kind: Int) : () -> Any {
    override fun invoke(): Any =
        when (kind) {
            0 -> Executors.newFixedThreadPool(1)
            else -> Handler(Looper.getMainLooper())
        }

    companion object {
        @JvmField
        val BACKGROUND_EXECUTOR = ExecutorSupplier(0)
        @JvmField
        val MAIN_HANDLER = ExecutorSupplier(1)
    }
}
