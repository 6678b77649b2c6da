// Stand-in for the host engine's module base: the host hands it the web view that loaded the
// module, and the results of the activities that the module starts.
package com.uzmap.pkg.uzcore.uzmodule

import android.app.Activity
import android.content.Intent
import com.uzmap.pkg.uzcore.UZWebView

abstract class UZModule(private val webView: UZWebView?) {
    fun context(): Activity = webView!!.activity

    fun startActivityForResult(intent: Intent, requestCode: Int) {
        context().startActivityForResult(intent, requestCode)
    }

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {}

    open fun onClean() {}
}
