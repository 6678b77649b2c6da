/*
 * Starts a mobile web payment by POSTing the charge's credential fields, URL-encoded, to a channel
 * URL. When the credential has no channelUrl key, a default channel URL is used. The client
 * installed by setupWebView compares each navigation with the success and fail URLs taken from the
 * charge's extra. A match ends the payment, destroys the WebView and clears the handler's
 * reference to it. Reaching the result page clears the base class's canceled flag, and a page
 * start under the success URL either finishes the payment or marks it finished, depending on paid.
 */
package com.pingplusplus.android.wap

import android.app.Activity
import android.graphics.Bitmap
import android.text.TextUtils
import android.view.View
import android.webkit.WebView
import com.pingplusplus.android.BasePayHandler
import com.pingplusplus.android.PingppLog
import com.pingplusplus.android.WebViewEx
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class JdPayHandler(activity: Activity?, chargeJson: JSONObject?) :
    BasePayHandler(activity!!, chargeJson!!) {
    private var successUrl: String? = null
    private var failUrl: String? = null
    /**
     * Navigations starting with this prefix clear canceled in shouldOverrideUrlLoading.
     */
    private val jdPayResultUrl = "https://h5pay.jd.com/jdpay/payResult?"

    override fun setupWebView() {
        webView!!.webViewClient = JdPayWebClient()
    }

    override fun startPayment(chargeJson: JSONObject) {
        val extra = chargeJson.optJSONObject("extra")
        // These URLs drive completion. Success is matched by prefix, and failure is matched only
        // by an exact URL.
        successUrl = extra.optString("success_url")
        failUrl = extra.optString("fail_url")
        val credential = chargeJson.getJSONObject("credential")
        val jdPayCredential = credential.getJSONObject("jdpay_wap")
        PingppLog.d("PaymentActivity start jdpay_wap credential : $credential")
        val parts = ArrayList<String>()
        val iter = jdPayCredential.keys()
        // This default is replaced when the credential has a channelUrl key. That key is never
        // added to the posted fields.
        var jdPayChannelUrl = "https://m.jdpay.com/wepay/web/pay"
        while (iter.hasNext()) {
            val key = iter.next()
            if ("channelUrl" == key) {
                jdPayChannelUrl = jdPayCredential.getString(key)
            } else {
                val value = ArrayList<String>()
                value.add(key)
                try {
                    // Values are URL-encoded as UTF-8, but keys are not. For example {"a":"x
                    // y","channelUrl":"C"} posts "a=x+y" to C.
                    value.add(URLEncoder.encode(jdPayCredential.getString(key), "UTF-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }

                parts.add(TextUtils.join("=", value))
            }
        }

        // If the credential has no fields besides channelUrl, the payment fails with
        // invalid_credential.
        if (parts.isEmpty()) {
            this.activity.finishPayment("fail", "invalid_credential")
        } else {
            // The credential parameters are posted to the channel URL as form data.
            val postData = TextUtils.join("&", parts)
            loadUrl(jdPayChannelUrl, postData.toByteArray())
        }
    }

    inner class JdPayWebClient : WebViewEx.WebClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (successUrl != null) {
                // paid decides whether to finish now or only record success and finished for the
                // base class.
                if (url.startsWith(successUrl!!)) {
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
            // After the payment is finished, the WebView is destroyed and its reference nulled.
            // Returning true stops the WebView from loading the success page.
            if (url.startsWith(successUrl!!)) {
                activity.finishPayment("success")
                webView!!.destroy()
                webView = null
                PingppLog.d("jdPay success")
                return true
            } else if (url == failUrl) {
                activity.finishPayment("fail")
                webView!!.destroy()
                webView = null
                PingppLog.d("jdPay fail")
                return true
            } else if ("https://www.jdpay.com/" == url) {
                // This URL is loaded through the handler's loadUrl and then still passed on to the
                // base class's decision.
                loadUrl(url)
            } else if (url.startsWith(jdPayResultUrl)) {
                // Reaching the result page means the flow went past checkout, so canceled is
                // cleared.
                canceled = false
            }
            return super.shouldOverrideUrlLoading(view, url)
        }
    }
}
