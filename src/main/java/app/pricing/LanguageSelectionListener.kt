package app.pricing

import android.view.View
import android.widget.AdapterView
import ru.s8.price.LoginActivity

/**
 * The login screen's language picker. Positions follow StringArrayAdapter's items: 0 "ru", 1 "kk",
 * 2 "uz". kind 0 is the only one.
 */
class LanguageSelectionListener(
    private val activity: LoginActivity,
    private val kind: Int,
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val language = when (position) {
            1 -> "kk"
            2 -> "uz"
            else -> "ru"
        }
        // The spinner reports its first selection after layout; the same language is not applied
        // again.
        if (LocaleManager.getSavedLanguage(activity) == language) return
        LocaleManager.setLanguage(activity, language)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
