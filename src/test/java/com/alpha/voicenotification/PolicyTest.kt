/*
 * Checks that Policy shows its bundled privacy page in a WebView and turns a load error into a
 * toast.
 */
package com.alpha.voicenotification

import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PolicyTest {
    @Test
    fun showsThePrivacyAssetAndToastsALoadError() {
        val activity = Robolectric.buildActivity(Policy::class.java).setup().get()
        // The WebView is the content frame's first child, filling the whole screen.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        val url = shadowOf(webView).lastLoadedUrl
        assertEquals("file:///android_asset/privacy_vn.html", url)
        // Opening the asset shows that the page file really ships with the app.
        activity.assets.open(url.removePrefix("file:///android_asset/")).close()

        @Suppress("DEPRECATION")
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_FAILED", url)
        assertEquals("net::ERR_FAILED", ShadowToast.getTextOfLatestToast())
    }
}
