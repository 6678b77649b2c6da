/*
 * Checks the charge JSON and runs it through the handler for its channel, returning any failure
 * via finishPayment. onCreate needs, in this order, a parseable charge, a credential key and a
 * channel of bfb_wap, jdpay_wap or yeepay_wap, and then starts the handler. The back key finishes
 * with status, which starts as cancel.
 */
package com.pingplusplus.android

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.pingplusplus.android.wap.BaifubaoPayHandler
import com.pingplusplus.android.wap.JdPayHandler
import com.pingplusplus.android.wap.YeepayPayHandler
import org.json.JSONException
import org.json.JSONObject

/**
 * Runs a web payment for the charge in the extra [EXTRA_CHARGE] and returns its result in the
 * extras "pay_result" and "error_msg".
 */
class PaymentActivity : Activity() {
    companion object {
        const val EXTRA_CHARGE = "com.pingplusplus.android.PaymentActivity.CHARGE"
    }

    /** The outcome so far, reported when the user leaves the page. */
    var status = "cancel"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val charge = try {
            // A missing extra becomes empty text, which fails to parse just as bad JSON does.
            JSONObject(intent.getStringExtra(EXTRA_CHARGE) ?: "")
        } catch (e: JSONException) {
            finishPayment("fail", "invalid_charge_json_decode_fail")
            return
        }
        if (!charge.has("credential")) {
            finishPayment("fail", "invalid_charge_no_credential")
            return
        }
        val handler = when (charge.optString("channel")) {
            "bfb_wap" -> BaifubaoPayHandler(this, charge)
            "jdpay_wap" -> JdPayHandler(this, charge)
            "yeepay_wap" -> YeepayPayHandler(this, charge)
            else -> {
                finishPayment("fail", "invalid_charge_no_such_channel")
                return
            }
        }
        // Only JSONException is caught here; the charge has already parsed, so the failure is
        // reported as a credential error.
        try {
            handler.start()
        } catch (e: JSONException) {
            finishPayment("fail", "invalid_credential_json_decode_fail")
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        finishPayment(status)
    }

    fun finishPayment(result: String, errorMsg: String? = null) {
        // The result code is always RESULT_OK; the outcome travels in pay_result.
        setResult(RESULT_OK, Intent().putExtra("pay_result", result).putExtra("error_msg", errorMsg))
        finish()
    }
}
