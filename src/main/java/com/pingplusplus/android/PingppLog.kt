/*
 * Writes debug lines under the PING++ tag only while Pingpp.DEBUG is true.
 */
package com.pingplusplus.android

import android.util.Log

object PingppLog {
    fun d(msg: String) {
        if (Pingpp.DEBUG) Log.d("PING++", msg)
    }
}
