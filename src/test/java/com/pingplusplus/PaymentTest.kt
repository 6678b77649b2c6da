/*
 * Runs each web channel end to end: createPayment starts PaymentActivity, Host replays the pages
 * its web view loads, and the test's navigations and back presses steer it until the result
 * reaches the script. results turns each callback into its result and its error code.
 */
package com.pingplusplus

import android.content.Intent
import com.pingplusplus.android.PaymentActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The web channels, from the script's call through PaymentActivity and back. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val local = "file:///android_asset/pingpp_web.html"
    private val host = Host()

    /**
     * Nests the credential under the channel's name, so bfb_wap with {...} gives credential
     * {"bfb_wap":{...}}.
     */
    private fun pay(channel: String, credential: String, extra: String = "{}") =
        pay("""{"channel":"$channel","extra":$extra,"credential":{"$channel":$credential}}""")

    private fun pay(charge: String) = host.call("createPayment", JSONObject().put("charge", charge))

    private fun urls() = ShadowPageWebView.pages.map { it.url }

    private fun results() = host.answers.map { "${it.first.getString("result")} ${it.second?.getInt("code")}" }

    @Test
    fun baifubaoLoadsTheLocalPageThenThePayUrlAndEndsWithSuccess() {
        pay("bfb_wap", """{"url":"https://bfb.test/pay","order":"7","sign":"s"}""")
        // The local page loads first, then the credential's url with order and sign added as a
        // query.
        assertEquals(listOf(local, "https://bfb.test/pay?order=7&sign=s"), urls())
        host.navigate("https://www.baifubao.com/wap/0/wallet/0/transaction/0")
        host.navigate(local)
        assertEquals(listOf("success null"), results())
    }

    @Test
    fun jdPayPostsTheCredentialAndEndsAtTheSuccessOrFailUrl() {
        val extra = """{"success_url":"https://shop.test/ok","fail_url":"https://shop.test/fail"}"""
        // With no channelUrl, the form goes to the fixed m.jdpay.com address. Its values are
        // form-encoded, so m 1 becomes m+1 and a/b becomes a%2Fb.
        pay("jdpay_wap", """{"merchant":"m 1","sign":"a/b"}""", extra)
        val form = ShadowPageWebView.pages.single()
        assertEquals("https://m.jdpay.com/wepay/web/pay merchant=m+1&sign=a%2Fb", "${form.url} ${form.body}")
        // A query after success_url still counts as success.
        host.navigate("https://shop.test/ok?order=7")
        pay("jdpay_wap", """{"channelUrl":"https://jd.test/pay","sign":"s"}""", extra)
        assertEquals("https://jd.test/pay", urls().last())
        host.navigate("https://shop.test/fail")
        assertEquals(listOf("success null", "fail 5"), results())
    }

    @Test
    fun yeepayPicksItsServerByModeAndSucceedsOnTheResultPage() {
        val extra = """{"result_url":"https://shop.test/done"}"""
        // Mode live picks ok.yeepay.com over https, and mode test picks mobiletest over http. The
        // values k+ and d= are encoded as k%2B and d%3D.
        pay("yeepay_wap", """{"mode":"live","merchantaccount":"10","encryptkey":"k+","data":"d="}""", extra)
        host.back()
        pay("yeepay_wap", """{"mode":"test","merchantaccount":"10","encryptkey":"k","data":"d"}""", extra)
        host.navigate("https://shop.test/done?order=7")
        // Back reports the activity's status, which reaching the result page has made success; the
        // first back, before that page, gave cancel.
        host.back()
        assertEquals(listOf(
            "https://ok.yeepay.com/paymobile/api/pay/request?merchantaccount=10&encryptkey=k%2B&data=d%3D",
            "http://mobiletest.yeepay.com/paymobile/api/pay/request?merchantaccount=10&encryptkey=k&data=d",
            "https://shop.test/done?order=7"), urls())
        assertEquals(listOf("cancel 5", "success null"), results())
    }

    @Test
    fun aChargeThatNoHandlerCanRunFailsWithItsReason() {
        pay("bfb_wap", """{"url":"https://bfb.test/pay"}""")
        // This charge has no credential key; the next one has upacp_wap, which is none of
        // PaymentActivity's channels.
        pay("""{"channel":"bfb_wap"}""")
        pay("""{"channel":"upacp_wap","credential":{}}""")
        pay("""{"channel":"yeepay_wap","credential":{}}""")
        pay("{")
        assertEquals(listOf("fail 1", "fail 0", "fail 2", "fail 1", "fail 0"), results())
        val intent = Intent().putExtra(PaymentActivity.EXTRA_CHARGE, "{")
        // Built straight from the intent, the activity fails at its first check, JSON decoding.
        val result = shadowOf(Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()).resultIntent
        assertEquals("fail invalid_charge_json_decode_fail", "${result.getStringExtra("pay_result")} ${result.getStringExtra("error_msg")}")
    }
}
