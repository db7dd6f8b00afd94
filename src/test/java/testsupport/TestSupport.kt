package testsupport

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import ru.s8.price.database.OrderDatabase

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
