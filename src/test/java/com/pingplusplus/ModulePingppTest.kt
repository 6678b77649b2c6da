/*
 * Drives ModulePingpp through a fresh Host in each test and checks what the script and the host
 * app would see: callbacks, started intents, the PING++ log and Pingpp's settings. Host finds each
 * script method by reflection, so answers holds every callback in order.
 */
package com.pingplusplus

import android.app.Activity
import android.content.Intent
import com.pingplusplus.android.Pingpp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The module's script calls, and how a payment's result reaches the script. */
@RunWith(RobolectricTestRunner::class)
class ModulePingppTest {
    private val host = Host()
    /**
     * The charge travels as JSON text. wx is none of PaymentActivity's channels, so Host builds no
     * payment screen and the results are fed in by hand.
     */
    private val wx = JSONObject().put("charge", """{"channel":"wx","credential":{}}""")

    @Test
    fun wxStartsTheHostAppsPayEntryWithTheCharge() {
        host.call("createPayment", wx)
        // The pay entry is expected in the host app's package: the test activity's package name
        // plus .wxapi.WXPayEntryActivity.
        assertEquals(host.activity.packageName + ".wxapi.WXPayEntryActivity", host.started!!.component!!.className)
        assertEquals(wx.getString("charge"), host.started!!.getStringExtra("com.pingplusplus.android.PaymentActivity.CHARGE"))
    }

    @Test
    fun onlyAnOkPaymentResultAnswersThePendingCallOnce() {
        val module = host.module
        val code = Pingpp.REQUEST_CODE_PAYMENT
        fun result(reason: String?) = Intent().putExtra("pay_result", "fail").putExtra("error_msg", reason)
        host.call("createPayment", wx)
        // This uses a request code one above the payment's.
        module.onActivityResult(code + 1, Activity.RESULT_OK, result(null))
        module.onActivityResult(code, Activity.RESULT_OK, result("bank_down"))
        module.onActivityResult(code, Activity.RESULT_OK, result(null))
        host.call("createPayment", wx)
        module.onActivityResult(code, Activity.RESULT_OK, result(""))
        host.call("createPayment", wx)
        module.onActivityResult(code, Activity.RESULT_CANCELED, result(null))
        module.onActivityResult(code, Activity.RESULT_OK, result(null))
        host.call("createPayment", wx)
        module.onClean()
        module.onActivityResult(code, Activity.RESULT_OK, result(null))
        // Four payments start, yet only two callbacks are expected across all these results, both
        // of them errors, compared as JSON text.
        assertEquals(listOf("""{"code":10}""", """{"code":5,"msg":"用户取消操作"}"""), host.answers.map { it.second.toString() })
    }

    @Test
    fun debugModeTurnsTheModulesLogOnAndOff() {
        host.call("setDebugMode", JSONObject().put("enabled", true))
        host.call("getVersion")
        host.call("setDebugMode", JSONObject().put("enabled", false))
        host.call("getVersion")
        // The second getVersion is not logged, because PingppLog.d checks Pingpp.DEBUG. The line
        // setDebugMode: false is still expected, so the off call logs before it clears the flag.
        assertEquals(listOf("setDebugMode: true", "getVersion called", "setDebugMode: false"),
            ShadowLog.getLogsForTag("PING++").map { it.msg })
    }

    @Test
    fun settingsReachPingpp() {
        host.call("setSEPay", JSONObject().put("enabled", true))
        host.call("enableMiddlePage", JSONObject().put("enabled", true).put("delaySeconds", 1.5))
        host.call("setCmbEnv", JSONObject().put("test", true).put("url", "https://cmb.test"))
        host.call("setCmbPayMethod", JSONObject().put("payMethod", "app_only"))
        // Lower-case app_only maps to APP_ONLY.
        assertEquals(listOf(true, true, 1.5, true, "https://cmb.test", Pingpp.CmbPayMethod.APP_ONLY), listOf(Pingpp.sePayEnabled,
            Pingpp.middlePageEnabled, Pingpp.middlePageDelaySeconds, Pingpp.cmbTestEnv, Pingpp.cmbUrl, Pingpp.cmbMethod))
        host.call("setCmbPayMethod", JSONObject().put("payMethod", "h5_only"))
        assertEquals(Pingpp.CmbPayMethod.H5_ONLY, Pingpp.cmbMethod)
        host.call("setCmbPayMethod", JSONObject().put("payMethod", "none"))
        assertEquals(Pingpp.CmbPayMethod.AUTO, Pingpp.cmbMethod)
        host.call("setCmbPayMethod", JSONObject().put("payMethod", "h5_only"))
        // With no payMethod at all, the H5_ONLY set just before goes back to AUTO, as it does for
        // an unknown name.
        host.call("setCmbPayMethod")
        assertEquals(Pingpp.CmbPayMethod.AUTO, Pingpp.cmbMethod)
    }

    @Test
    fun versionsAnswerSynchronously() {
        // The !! needs both calls to return a ModuleResult at once rather than answer through a
        // callback.
        assertEquals(listOf("2.3.3", "2.3.4"), listOf(host.call("getVersion")!!.value, host.call("getPingppVersion")!!.value))
    }
}
