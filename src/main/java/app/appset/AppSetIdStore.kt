package app.appset

import android.content.Context
import android.content.SharedPreferences

/**
 * Where the app-set ID and its last-used time are kept.
 */
class AppSetIdStore(@JvmField val context: Context) {
    companion object {
        @JvmStatic
        fun getPreferences(context: Context): SharedPreferences = context.getSharedPreferences("app_set_id_storage", Context.MODE_PRIVATE)
    }
}
