package ru.s8.price

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * The support screen, opened from Settings: how to reach the team.
 */
class SupportActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val padding = resources.getDimensionPixelSize(R.dimen.padding_medium)
        setContentView(TextView(this).apply {
            setPadding(padding, padding, padding, padding)
            setText(R.string.support_text)
        })
    }
}
