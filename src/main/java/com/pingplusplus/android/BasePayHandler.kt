/*
 * Builds a channel's payment screen: start puts the web view and a centred progress bar into the
 * PaymentActivity's content, then calls setupWebView and startPayment in that order. loadUrl shows
 * the bar and then loads or posts through the same web view. payUrl, finished, paid and canceled
 * keep their starting values here, for subclasses to use.
 */
package com.pingplusplus.android

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.json.JSONObject

/**
 * Runs one channel's payment in a web view shown by [PaymentActivity].
 */
abstract class BasePayHandler(activity: Activity, private val chargeJson: JSONObject) {
    /**
     * Throws ClassCastException unless it is given a PaymentActivity.
     */
    val activity = activity as PaymentActivity
    var webView: WebViewEx? = WebViewEx(activity)
    val progressBar = ProgressBar(activity)
    var payUrl: String = ""
    var finished = false
    var paid = false
    var canceled = true

    /**
     * Called once the handler is built, so that a subclass's own initialisers have run.
     */
    fun start() {
        val content = FrameLayout(activity)
        content.addView(webView)
        content.addView(progressBar, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        activity.setContentView(content)
        // Runs before startPayment, so the view is configured before the first page loads.
        setupWebView()
        startPayment(chargeJson)
    }

    fun loadUrl(url: String, postData: ByteArray? = null) {
        progressBar.visibility = View.VISIBLE
        if (postData != null) {
            webView!!.postUrl(url, postData)
        } else {
            webView!!.loadUrl(url)
        }
    }

    abstract fun setupWebView()

    abstract fun startPayment(chargeJson: JSONObject)
}
