/*
 * Maps each remaining cursor row to a BackendContext and returns them as a list, leaving the
 * cursor past its last row.
 */
package app.builders

import android.database.Cursor
import android.util.Base64
import app.context.BackendContext
import app.context.EventPriority
import app.persistence.StoreFunction

/**
 * Reads transport-context rows (_id, backend_name, priority, extras in Base64) into contexts.
 */
class CursorMapper(@Suppress("UNUSED_PARAMETER") kind: Int) : StoreFunction<Cursor, Any?> {
    override fun apply(cursor: Cursor): Any? {
        val contexts = ArrayList<BackendContext>()
        while (cursor.moveToNext()) {
            val builder = BackendContext.builder()
            builder.backendName = cursor.getString(1)
            // The priority column is an ordinal, so 2 gives HIGHEST, and a value outside 0..2
            // throws.
            builder.setPriority(EventPriority.values()[cursor.getInt(2)])
            builder.extras = cursor.getString(3)?.let { Base64.decode(it, Base64.DEFAULT) }
            contexts.add(builder.build())
        }
        return contexts
    }
}
