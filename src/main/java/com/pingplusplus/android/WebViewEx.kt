/*
 * A web view with JavaScript on from creation, plus an open client base for subclasses.
 */
package com.pingplusplus.android

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient

class WebViewEx(context: Context) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
    }

    open class WebClient : WebViewClient()
}
