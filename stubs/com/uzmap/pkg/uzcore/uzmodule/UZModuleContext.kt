// Stand-in for the host engine's script call: its JSON parameters, and the script's callback.
package com.uzmap.pkg.uzcore.uzmodule

import org.json.JSONObject

class UZModuleContext(
    private val params: JSONObject,
    private val callback: (ret: JSONObject, err: JSONObject?, delete: Boolean) -> Unit
) {
    fun optString(name: String): String = params.optString(name)

    fun optString(name: String, fallback: String): String = params.optString(name, fallback)

    fun optBoolean(name: String): Boolean = params.optBoolean(name)

    fun optDouble(name: String): Double = params.optDouble(name)

    fun success(ret: JSONObject, delete: Boolean) = callback(ret, null, delete)

    fun error(ret: JSONObject, err: JSONObject, delete: Boolean) = callback(ret, err, delete)
}
