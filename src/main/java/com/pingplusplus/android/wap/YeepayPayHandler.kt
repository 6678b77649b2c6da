/*
 * Opens a mobile web payment page by filling three credential fields into a GET URL. Whether the
 * production or test host is used depends on the credential's mode. The client installed by
 * setupWebView watches navigation: a page starting under the charge's result URL finishes the
 * payment or marks it finished, depending on paid. Certain cashier and query pages record success
 * on the activity without ending the payment.
 */
package com.pingplusplus.android.wap

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import com.pingplusplus.android.BasePayHandler
import com.pingplusplus.android.PingppLog
import com.pingplusplus.android.WebViewEx
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class YeepayPayHandler(activity: Activity?, chargeJson: JSONObject?) :
    BasePayHandler(activity!!, chargeJson!!) {
    /**
     * Prefix read from extra.result_url; a page starting under it counts as a completed payment.
     */
    private var resultUrl: String? = null

    override fun setupWebView() {
        webView!!.webViewClient = YeepayWebClient()
    }

    override fun startPayment(chargeJson: JSONObject) {
        // getString throws JSONException if result_url is missing, so the charge must carry it.
        resultUrl = chargeJson.getJSONObject("extra").getString("result_url")
        val credential = chargeJson.getJSONObject("credential")
        val yeepayCredential = credential.getJSONObject("yeepay_wap")
        PingppLog.d("PaymentActivity start yeepay_wap credential : $credential")
        val merchantAccount = yeepayCredential.getString("merchantaccount")
        var encryptKey: String? = null
        var data: String? = null
        try {
            // encryptkey and data are URL-encoded as UTF-8, while merchantaccount is inserted into
            // the URL unchanged.
            encryptKey = URLEncoder.encode(yeepayCredential.getString("encryptkey"), "UTF-8")
            data = URLEncoder.encode(yeepayCredential.getString("data"), "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        var yeePayUrl: String
        val mode = yeepayCredential.getString("mode")
        // Only the exact string "live" selects the production host; any other mode value uses the
        // test host.
        if ("live" == mode) {
            yeePayUrl =
                "https://ok.yeepay.com/paymobile/api/pay/request?merchantaccount=%s&encryptkey=%s&data=%s"
        } else {
            yeePayUrl =
                "http://mobiletest.yeepay.com/paymobile/api/pay/request?merchantaccount=%s&encryptkey=%s&data=%s"
        }
        // The placeholders are filled in order with merchantaccount, encryptkey and data.
        yeePayUrl = String.format(yeePayUrl, merchantAccount, encryptKey, data)
        loadUrl(yeePayUrl, null)
    }

    inner class YeepayWebClient : WebViewEx.WebClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (resultUrl != null) {
                // When paid is already set the payment ends now. Otherwise success and finished
                // are recorded for the base class.
                if (url.startsWith(resultUrl!!)) {
                    if (paid) {
                        activity.finishPayment("success")
                    } else {
                        finished = true
                        activity.status = "success"
                    }
                }
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The cashier result page marks both success and finished.
            if (url.startsWith("http://shouyin.yeepay.com/nc-cashier-wap/wap/query/result")) {
                activity.status = "success"
                finished = true
            }

            // This check runs independently of the one above. The success query pages on either
            // host set only the status, not finished, and every URL is still passed to the base
            // class.
            if (url.contains("https://ok.yeepay.com/paymobile/query/pay/success?") ||
                url.contains("http://mobiletest.yeepay.com/paymobile/query/pay/success?")
            ) {
                activity.status = "success"
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
