package app.address

import android.database.sqlite.SQLiteDatabase
import java.io.File

internal data class OpenPack(
    val spec: PackSpec,
    val directory: File,
    val database: SQLiteDatabase,
) {
    /**
     * Logs show this as ReadyPack, not OpenPack, so search logs by that name.
     */
    override fun toString(): String =
        "ReadyPack(spec=$spec, directory=$directory, database=$database)"
}
