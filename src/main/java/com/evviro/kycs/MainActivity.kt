/*
 * Shows one full-screen WebView with JavaScript on that opens the coupon site; the plain
 * WebViewClient keeps link navigation inside the view.
 */
package com.evviro.kycs

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl("https://coupon-site.example")
    }
}
