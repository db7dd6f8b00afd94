package ru.s8.price

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The privacy notice, opened from Settings and from the login screen's agreement link: one text.
 */
class PrivacyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = resources.getDimensionPixelSize(R.dimen.padding_medium)
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.privacy_text)
        })
    }
}
