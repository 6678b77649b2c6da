/*
 * Runs a mobile web payment in the handler's WebView by first loading a bundled local page and
 * then sending the WebView on to a pay URL built from the charge's credential. startPayment
 * assembles that URL and stores it in payUrl, and the client installed by setupWebView loads it
 * once the local page first finishes. The client then follows the navigation: a page under the
 * result URL, a URL ending in #PayResult or certain exact URLs mark success, and some of them end
 * the payment. loadPending is shared between the two stages, so a later return to the local page
 * ends the payment with the activity's current status.
 */
package com.pingplusplus.android.wap

import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import com.pingplusplus.android.BasePayHandler
import com.pingplusplus.android.WebViewEx
import org.json.JSONObject

class BaifubaoPayHandler(activity: Activity?, chargeJson: JSONObject?) :
    BasePayHandler(activity!!, chargeJson!!) {
    /**
     * Prefix taken from extra.result_url; any page that starts loading under it counts as a
     * completed payment in onPageStarted.
     */
    private var resultUrl: String? = null
    /**
     * Stays true until the local page first finishes loading. After that, the local page finishing
     * again ends the payment instead of reloading the pay URL.
     */
    private var loadPending: Boolean = true

    override fun setupWebView() {
        webView!!.webViewClient = BaifubaoWebClient()
    }

    override fun startPayment(chargeJson: JSONObject) {
        // getJSONObject throws JSONException when extra or credential is absent, while the
        // individual fields are read with optString.
        resultUrl = chargeJson.getJSONObject("extra").optString("result_url")
        val credential = chargeJson.getJSONObject("credential")
        val baiFuBaoCredential = credential.getJSONObject("bfb_wap")
        val url = baiFuBaoCredential.optString("url")
        val parts = ArrayList<String>()
        // Every credential key except url becomes a raw, un-encoded key=value pair. For example
        // {"url":"U","a":"1","b":"2"} yields "U?a=1&b=2", in the JSONObject's key order.
        val iter = baiFuBaoCredential.keys()
        while (iter.hasNext()) {
            val key = iter.next()
            if ("url" == key)
                continue
            val value = ArrayList<String>()
            value.add(key)
            value.add(baiFuBaoCredential.getString(key))

            parts.add(TextUtils.join("=", value))
        }

        // A credential holding nothing but url fails immediately with invalid_credential and loads
        // nothing.
        if (parts.isEmpty()) {
            activity.finishPayment("fail", "invalid_credential")
        } else {
            // Only stored here; the client loads it after the local page finishes.
            this.payUrl = url + "?" + TextUtils.join("&", parts)
            loadUrl("file:///android_asset/pingpp_web.html", null)
        }
    }

    inner class BaifubaoWebClient : WebViewEx.WebClient() {
        override fun onPageFinished(view: WebView, url: String) {
            // The local page loads first and then opens the pay URL; returning to it ends the payment.
            if (url == "file:///android_asset/pingpp_web.html" && loadPending) {
                // Cleared before the pay URL is loaded, so the next finish of the local page takes
                // the branch below.
                loadPending = false
                webView!!.loadUrl(payUrl)
            } else if (url == "file:///android_asset/pingpp_web.html" && !loadPending) {
                activity.finishPayment(activity.status)
            } else if (url != "file:///android_asset/pingpp_web.html") {
                // The progress bar is hidden only for remote pages, not for the local page.
                progressBar.visibility = View.GONE
            }
            // Checked independently of the branches above, so any URL ending in #PayResult also
            // marks success and finished.
            if (url.endsWith("#PayResult")) {
                activity.status = "success"
                finished = true
            }
            super.onPageFinished(view, url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (resultUrl != null) {
                // If the base flag paid is already set, the payment ends at once. Otherwise only
                // success and finished are recorded for the base class to act on.
                if (url.startsWith(resultUrl!!)) {
                    if (paid) {
                        activity.finishPayment("success")
                    } else {
                        activity.status = "success"
                        finished = true
                    }
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The transaction page only records success. The site's home page ends the payment
            // with whatever status has been recorded so far.
            if ("https://www.baifubao.com/wap/0/wallet/0/transaction/0" == url) {
                activity.status = "success"
            } else if ("https://m.baifubao.com/" == url) {
                activity.finishPayment(activity.status)
            } else if (url.contains("http://wappass.baidu.com/passport/reg?") ||
                url.contains("http://wappass.baidu.com/passport/getpass?") ||
                url.contains("http://wappass.baidu.com/passport/agreement?")
            ) {
                // Account pages are loaded through the handler. Returning true stops the WebView
                // from also loading them itself.
                loadUrl(url)
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }


    }
}
