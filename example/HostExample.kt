package com.pingplusplus

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The module's start: plays the host app that loads it, and runs the calls in the file that
 * -Dcalls names, one a line: `NAME {json}` calls the script method NAME, `page URL` is a
 * navigation that the payment page makes, `back` presses the back key.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        // Counts the PING++ logs already printed, so each log is printed once and appears before
        // the output that followed it.
        var logged = 0
        fun printLogs() {
            val logs = ShadowLog.getLogsForTag("PING++")
            logs.drop(logged).forEach { println("log ${it.msg}") }
            logged = logs.size
        }
        val host = Host { line ->
            printLogs()
            println(line)
        }
        File(System.getProperty("calls")).forEachLine { line ->
            val (name, argument) = (line.trim() + " ").split(" ", limit = 2)
            if (name.isNotEmpty()) println("> $line")
            when (name) {
                "" -> {}
                "page" -> host.navigate(argument.trim())
                "back" -> host.back()
                else -> host.call(name, JSONObject(argument.ifBlank { "{}" }))
            }
            printLogs()
        }
    }
}
