/*
 * Shows a screen with a fixed heading and a remote help page loaded into an embedded web view with
 * JavaScript on; the back icon closes the screen.
 */
package com.solrenex.mActivities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.solrenex.R

class FaqActivity : AppCompatActivity() {

    private lateinit var back: ImageView
    private lateinit var heading: TextView
    private lateinit var webView: WebView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the lookups below, or they find no views.
        setContentView(R.layout.activity_faq)
        heading = findViewById(R.id.heading)
        back = findViewById(R.id.back)
        webView = findViewById(R.id.webView)
        back.setOnClickListener {
            // Ends this activity, returning to the previous screen.
            finish()
        }
        heading.text = getString(R.string.faq)
        webView.settings.javaScriptEnabled = true
        // A plain client keeps link clicks inside this view instead of opening an external
        // browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl("https://faq-portal.example/faq.html")

    }
}
