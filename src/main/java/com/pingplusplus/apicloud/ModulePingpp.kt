/*
 * Bridges a JavaScript payment API to the Ping++ Android SDK. `jsmethod_createPayment` keeps the
 * caller's context and parses the charge JSON. It then starts either the app's own WeChat entry
 * activity or the SDK's `PaymentActivity` for a result. `onActivityResult` later answers that
 * stored context with success or with an error object from `getErrorObj`. `getErrorObj` turns SDK
 * error names into numeric codes through the shared `errorMap`. The other JavaScript methods
 * forward settings straight to static `Pingpp` calls or return version strings.
 */
package com.pingplusplus.apicloud

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.util.Log

import com.pingplusplus.android.PaymentActivity
import com.pingplusplus.android.Pingpp
import com.pingplusplus.android.PingppLog
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult
import com.uzmap.pkg.uzcore.uzmodule.UZModule
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext

import org.json.JSONException
import org.json.JSONObject

class ModulePingpp(webView: UZWebView?) : UZModule(webView) {
    companion object {
        /**
         * Shared by every instance in the companion object, yet rebuilt by each constructor
         * through `init`; several error names deliberately share one code.
         */
        private var errorMap: HashMap<String, Int>? = null
    }

    init {
        initErrorMap()
    }

    private val VERSION = "2.3.3"
    /**
     * Context of the one pending `createPayment` call; a second call before a result arrives
     * replaces it, so only the latest caller is answered.
     */
    private var mJsCallback: UZModuleContext? = null

    private fun initErrorMap() {
        errorMap = HashMap()

        // For example, both `cancel` and `user_cancelled` map to 5, and three channel failures map
        // to 8, so JavaScript sees one code per category.
        errorMap!!["invalid_charge_no_credential"] = 0
        errorMap!!["invalid_charge_json_decode_fail"] = 0

        errorMap!!["invalid_credential_json_decode_fail"] = 1
        errorMap!!["invalid_credential"] = 1

        errorMap!!["invalid_charge_no_such_channel"] = 2

        errorMap!!["wx_app_not_installed"] = 3

        errorMap!!["wx_app_not_support"] = 4

        errorMap!!["user_cancelled"] = 5
        errorMap!!["cancel"] = 5

        errorMap!!["testmode_notify_failed"] = 7

        errorMap!!["channel_returns_fail"] = 8
        errorMap!!["bfb_not_supported_method"] = 8
        errorMap!!["bfb_token_expired"] = 8

        errorMap!!["unknown_error"] = 10
        errorMap!!["unionpay_plugin_not_found"] = 11
    }

    /**
     * Codes with no branch here, such as 6 or 9, yield an empty string.
     */
    private fun getErrorMsg(code: Int): String {
        var result = ""

        when (code) {
            0 -> result = "Charge 对象格式不正确"
            1 -> result = "Charge 对象没有包含正确的 credential"
            2 -> result = "不支持该渠道"

            3 -> result = "未安装微信客户端"
            4 -> result = "当前微信客户端不支持支付接口"
            5 -> result = "用户取消操作"

            7 -> result = "测试模式异步通知结果失败"
            8 -> result = "支付渠道返回失败"
            10 -> result = "未知错误"
            11 -> result = "未安装银联支付控件"
        }
        return result
    }

    @UzJavascriptMethod
    fun jsmethod_createPayment(moduleContext: UZModuleContext) {
        PingppLog.d("call createPayment start")
        // Stored before parsing so that `onActivityResult` can reply once the started activity
        // finishes.
        mJsCallback = moduleContext
        val charge = moduleContext.optString("charge")
        PingppLog.d("call createPayment, received charge: $charge")

        try {
            val jsonObject = JSONObject(charge)
            val channel = jsonObject.optString("channel")
            // Only the exact channel `wx` goes through the app's own WeChat entry activity; every
            // other channel uses the SDK activity.
            if ("wx" == channel) {
                val context = context()
                val packageName = context.packageName
                val intent = Intent()
                // The class name is built from the host app's package, so package
                // `com.example.app` targets `com.example.app.wxapi.WXPayEntryActivity`.
                val componentName = ComponentName(packageName, packageName + ".wxapi.WXPayEntryActivity")
                PingppLog.d("start payment, componentName: $componentName")
                intent.setComponent(componentName)
                intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge)
                // Both branches use the same request code, which `onActivityResult` checks before
                // handling a result.
                startActivityForResult(intent, Pingpp.REQUEST_CODE_PAYMENT)
            } else {
                val intent = Intent(context(), PaymentActivity::class.java)
                intent.putExtra(PaymentActivity.EXTRA_CHARGE, charge)
                startActivityForResult(intent, Pingpp.REQUEST_CODE_PAYMENT)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            // No activity was started, so the callback is dropped and the failure is reported at
            // once with code 0.
            mJsCallback = null
            moduleContext.error(JSONObject().put("result", "fail"), getErrorObj("invalid_charge_json_decode_fail", null), true)
        }
    }

    //set debug mode
    @UzJavascriptMethod
    fun jsmethod_setDebugMode(moduleContext: UZModuleContext) {
        Log.d("PING++", "setDebugMode: " + moduleContext.optBoolean("enabled"))
        // When the `enabled` key is absent, `optBoolean` returns false, which turns debug mode
        // off.
        Pingpp.DEBUG = moduleContext.optBoolean("enabled")
    }

    @UzJavascriptMethod
    fun jsmethod_setSEPay(moduleContext: UZModuleContext) {
        Log.d("PING++", "setSEPay: " + moduleContext.optBoolean("enabled"))
        Pingpp.useSEPay(moduleContext.optBoolean("enabled"))
    }

    @UzJavascriptMethod
    fun jsmethod_getVersion_sync(moduleContext: UZModuleContext?): ModuleResult {
        PingppLog.d("getVersion called")
        return ModuleResult(VERSION)
    }

    /**
     * get raw pingpp android sdk version info.
     */
    @UzJavascriptMethod
    fun jsmethod_getPingppVersion_sync(moduleContext: UZModuleContext?): ModuleResult {
        PingppLog.d("getPingppVersion called")
        return ModuleResult("2.3.4")
    }

    // No-op on Android.
    @UzJavascriptMethod
    fun jsmethod_setUniversalLink(moduleContext: UZModuleContext) {
    }

    // No-op on Android.
    @UzJavascriptMethod
    fun jsmethod_setCmbURLScheme(moduleContext: UZModuleContext) {
    }

    @UzJavascriptMethod
    fun jsmethod_enableMiddlePage(moduleContext: UZModuleContext) {
        Log.d("PING++", "enableMiddlePage: " + moduleContext.optBoolean("enabled") +
                ", delaySeconds: " + moduleContext.optDouble("delaySeconds"))
        Pingpp.enableMiddlePage(moduleContext.optBoolean("enabled"), moduleContext.optDouble("delaySeconds"))
    }

    @UzJavascriptMethod
    fun jsmethod_setCmbEnv(moduleContext: UZModuleContext) {
        Log.d("PING++", "setCmbEnv: " + moduleContext.optBoolean("test") +
                ", url: " + moduleContext.optString("url"))
        Pingpp.setCmbEnv(moduleContext.optBoolean("test"), moduleContext.optString("url"))
    }

    @UzJavascriptMethod
    fun jsmethod_setCmbPayMethod(moduleContext: UZModuleContext) {
        // The value `auto`, and any value not matched below, selects `CmbPayMethod.AUTO`.
        val method = moduleContext.optString("payMethod", "auto")
        val payMethod = when (method) {
            "h5_only" -> Pingpp.CmbPayMethod.H5_ONLY
            "app_only" -> Pingpp.CmbPayMethod.APP_ONLY
            else -> Pingpp.CmbPayMethod.AUTO
        }
        Pingpp.setCmbPayMethod(payMethod)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        // Results for other request codes, or results arriving with no pending caller, are ignored
        // and leave any stored callback in place.
        if (requestCode != Pingpp.REQUEST_CODE_PAYMENT || mJsCallback == null) return

        if (resultCode == Activity.RESULT_OK) {
            // If the intent has no extras, all three values are null; a null `pay_result` then
            // takes the error path.
            val result = data.getExtras()?.getString("pay_result")
            val errorMsg = data.getExtras()?.getString("error_msg")
            val extraMsg = data.getExtras()?.getString("extra_msg")
            PingppLog.d("payResult, pay_result: " + result + ","
                    + "errorMsg: " + errorMsg + "," + "extraMsg: " + extraMsg)

            val ret = JSONObject()
            try {
                ret.put("result", result)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            val error = getErrorObj(errorMsg, extraMsg)
            // Only the exact string `success` counts as success. The error object is built either
            // way but is passed only on failure.
            if ("success" == result) {
                mJsCallback!!.success(ret, true)
            } else {
                mJsCallback!!.error(ret, error, true)
            }
        }

        // Cleared after any payment result. A result code other than `RESULT_OK` clears it without
        // calling JavaScript back.
        mJsCallback = null
    }

    private fun getErrorObj(errorMsg: String?, extraMsg: String?): JSONObject {
        val error = JSONObject()
        try {
            if (extraMsg != null) {
                error.put("extra_msg", extraMsg)
            }
            // A missing or empty error name is reported as code 5, the same code used for a
            // cancellation.
            if (errorMsg == null || errorMsg.isEmpty()) {
                error.put("code", 5)
                error.put("msg", getErrorMsg(5))
            } else {
                // A name the map does not contain gets code 10; for example, `bfb_token_expired`
                // gives 8 and an unlisted name gives 10.
                if (errorMap!!.containsKey(errorMsg)) {
                    error.put("code", errorMap!![errorMsg])
                } else {
                    error.put("code", errorMap!!["unknown_error"])
                }

                val errorCode = errorMap!![errorMsg]
                if (errorCode != null) {
                    error.put("msg", getErrorMsg(errorCode))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return error
    }

    override fun onClean() {
        // Drops the pending caller when the module is cleaned, so a late result finds no callback
        // and returns early.
        if (mJsCallback != null) {
            mJsCallback = null
        }
    }
}
