/*
 * Full-screen WebView that shows a privacy page bundled in the app's assets with JavaScript turned
 * off. Any load error is shown to the user as a toast carrying the error description.
 */
package com.alpha.voicenotification

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class Policy : Activity() {
    private lateinit var wv: WebView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        wv = WebView(this)

        wv.settings.javaScriptEnabled = false

        wv.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                Toast.makeText(this@Policy, description, Toast.LENGTH_SHORT).show()
            }
        }

        wv.loadUrl("file:///android_asset/privacy_vn.html")

        setContentView(wv)
    }
}
