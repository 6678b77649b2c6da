package com.pingplusplus

import android.app.Activity
import android.content.Intent
import com.pingplusplus.android.PaymentActivity
import com.pingplusplus.apicloud.ModulePingpp
import com.uzmap.pkg.uzcore.UZWebView
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host engine around ModulePingpp, and the web view of the payment page, for the tests
 * and the example. Each line that a script or a user would see goes to [out].
 */
class Host(private val out: (String) -> Unit = {}) {
    // A plain activity stands in for the host app; the activities that the module starts are read
    // back from its shadow.
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = ModulePingpp(UZWebView(activity))
    /** Each callback that the script got: its ret and err. */
    val answers = ArrayList<Pair<JSONObject, JSONObject?>>()
    /** The intent of the last activity that the module started. */
    var started: Intent? = null
    var payment: PaymentActivity? = null
    private var requestCode = 0
    // One list shared by every web view; clearing it leaves a new Host with no pages and drops any
    // that an earlier Host recorded.
    private val pages = ShadowPageWebView.pages.apply { clear() }
    private var played = 0

    /**
     * Calls jsmethod_NAME, or jsmethod_NAME_sync, as the host engine does; starts the payment
     * activity that the call asked for, and plays its pages.
     */
    fun call(name: String, params: JSONObject = JSONObject()): ModuleResult? {
        // If a module had both forms, getMethods gives no set order, so either may be picked.
        val method = module.javaClass.methods.firstOrNull { it.name == "jsmethod_$name" || it.name == "jsmethod_${name}_sync" }
            ?: error("the module has no script method $name")
        // The delete flag is ignored; every callback is recorded, even a second one for the same
        // call.
        val context = UZModuleContext(params) { ret, err, _ ->
            answers.add(ret to err)
            out(if (err == null) "success $ret" else "error $ret $err")
        }
        val result = method.invoke(module, context) as ModuleResult?
        if (result != null) out("result ${result.value}")
        // Reading it takes it off Robolectric's queue, so each started activity is seen once; if
        // nothing was started, the call only answered.
        val forResult = shadowOf(activity).nextStartedActivityForResult ?: return result
        val intent = forResult.intent
        started = intent
        requestCode = forResult.requestCode
        out("started ${intent.component!!.className}")
        // Other activities, such as the wx pay entry, are only recorded, never run.
        if (intent.component!!.className == PaymentActivity::class.java.name) {
            payment = Robolectric.buildActivity(PaymentActivity::class.java, intent).setup().get()
            play()
        }
        return result
    }

    /** A navigation that the page makes: loaded unless the page's client takes it. */
    fun navigate(url: String) {
        // Throws if no page has loaded yet.
        val view = pages.last().view
        if (!view.webViewClient.shouldOverrideUrlLoading(view, url)) view.loadUrl(url)
        play()
    }

    fun back() {
        payment!!.onBackPressed()
        play()
    }

    /**
     * Each page loaded since the last play starts and finishes, as in a web view; a finished
     * payment's result goes to the module.
     */
    private fun play() {
        // played survives across calls, and size is read on each pass, so a page loaded from
        // onPageFinished is played in the same loop.
        while (played < pages.size) {
            val page = pages[played++]
            out(if (page.body == null) "load ${page.url}" else "post ${page.url} ${page.body}")
            page.view.webViewClient.onPageStarted(page.view, page.url, null)
            page.view.webViewClient.onPageFinished(page.view, page.url)
        }
        // Cleared before the result goes out, so a finished payment reaches the module once.
        val done = payment?.takeIf { it.isFinishing } ?: return
        payment = null
        out("finished")
        module.onActivityResult(requestCode, shadowOf(done).resultCode, shadowOf(done).resultIntent)
    }
}
