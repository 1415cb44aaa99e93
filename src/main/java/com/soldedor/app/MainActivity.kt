/*
 * Shows the web app in a WebView and keeps PersistentService running in the foreground. The web
 * app's script calls saveAuthToken through the MidasAndroid bridge, which stores the token and
 * starts the service again. Each start reaches the running service's onStartCommand, so the
 * service reconnects with the stored token.
 */
package com.soldedor.app

import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val webView = findViewById<WebView>(R.id.midasWebView)
        // The bridge call and the web app's local storage both need these settings.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // A plain client keeps the web app's links inside this WebView.
        webView.webViewClient = WebViewClient()
        // The web app signs in and hands its token over as MidasAndroid.saveAuthToken(token).
        webView.addJavascriptInterface(this, "MidasAndroid")
        // An accepted call opens this activity with the call's page URL; a plain launch has no
        // extra and loads the base web URL.
        webView.loadUrl(intent.getStringExtra("extra_call_url") ?: Constants.getBaseUrlWeb(this))
        startPersistentService()
    }

    // Called by the web app (null on logout); the service reconnects with the new token.
    @JavascriptInterface
    fun saveAuthToken(token: String?) {
        Constants.saveAuthToken(this, token)
        startPersistentService()
    }

    private fun startPersistentService() {
        ContextCompat.startForegroundService(this, Intent(this, PersistentService::class.java))
    }
}
