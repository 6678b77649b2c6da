package com.pingplusplus

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Records, in order, each page that a web view loads, and a posted form with its body:
 * Robolectric's own shadow keeps only the last URL loaded, and no posted form.
 */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    class Page(val view: WebView, val url: String, val body: String?)

    companion object {
        /**
         * Static, so it spans every web view and every Host; Host clears it.
         */
        val pages = ArrayList<Page>()
    }

    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun loadUrl(url: String) {
        // super keeps Robolectric's own record of the last URL.
        super.loadUrl(url)
        pages.add(Page(view, url, null))
    }

    @Implementation
    protected fun postUrl(url: String, postData: ByteArray) {
        // Not passed to super. Kotlin's String(ByteArray) decodes the body as UTF-8.
        pages.add(Page(view, url, String(postData)))
    }
}
