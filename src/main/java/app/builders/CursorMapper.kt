package app.builders

import android.database.Cursor
import android.util.Base64
import app.context.BackendContext
import app.context.EventPriority
import f1.n_2

/**
 * Reads transport-context rows (_id, backend_name, priority, extras in Base64) into contexts.
 */
class CursorMapper(@Suppress("UNUSED_PARAMETER") kind: Int) : n_2<Cursor, Any?> {
    override fun apply(database: Cursor): Any? {
        val contexts = ArrayList<BackendContext>()
        while (database.moveToNext()) {
            val builder = BackendContext.builder()
            builder.backendName = database.getString(1)
            builder.setPriority(EventPriority.values()[database.getInt(2)])
            builder.extras = database.getString(3)?.let { Base64.decode(it, Base64.DEFAULT) }
            contexts.add(builder.build())
        }
        return contexts
    }
}
