package app.pricing

import android.content.Context
import android.content.ContextWrapper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

object LocaleManager {

    /**
     * Any tag outside this set falls back to "ru", both when reading and when saving.
     */
    private val SUPPORTED_LANGUAGES = setOf("ru", "kk", "uz")

    /**
     * Returns the user's saved language, defaulting to Russian.
     */
    fun getSavedLanguage(context: ContextWrapper): String {
        val saved = context.getSharedPreferences("s8_language", Context.MODE_PRIVATE)
            .getString("language_tag", "ru")
        // A stored unsupported value such as "en" also yields "ru".
        return saved?.takeIf { it in SUPPORTED_LANGUAGES } ?: "ru"
    }

    /**
     * Persists the chosen language and applies it.
     */
    fun setLanguage(context: Context, tag: String) {
        // The stored value and the applied locale always match.
        val normalized = tag.takeIf { it in SUPPORTED_LANGUAGES } ?: "ru"
        context.getSharedPreferences("s8_language", Context.MODE_PRIVATE)
            .edit()
            .putString("language_tag", normalized)
            .apply()
        applyLocale(normalized)
    }

    /**
     * Applies the locale via AppCompat unless it is already the application locale.
     */
    fun applyLocale(tag: String) {
        val desired = LocaleListCompat.forLanguageTags(tag)

        val current = AppCompatDelegate.getApplicationLocales()
        // Skips setApplicationLocales when nothing changes, since that call may recreate
        // activities.
        if (current == desired) return

        AppCompatDelegate.setApplicationLocales(desired)
    }

}
