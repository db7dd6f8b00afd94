package ru.s8.price

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class YandexGoConnectionActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Closes immediately without a layout, so opening this screen returns straight to the
        // caller.
        finish()
    }

    override fun onDestroy() {
        // The activity finishes in onCreate, so the WebView may never have been set up
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    companion object
}
