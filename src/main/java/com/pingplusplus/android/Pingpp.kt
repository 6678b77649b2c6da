package com.pingplusplus.android

/**
 * The module's settings, kept as the scripts give them. No channel in this module reads the SE
 * pay, middle page or CMB ones.
 */
object Pingpp {
    const val REQUEST_CODE_PAYMENT = 1

    /**
     * Read by PingppLog on every call; off by default, so nothing is logged until setDebugMode
     * turns it on.
     */
    var DEBUG = false

    var sePayEnabled = false
    var middlePageEnabled = false
    var middlePageDelaySeconds = 0.0
    var cmbTestEnv = false
    var cmbUrl: String? = null
    /**
     * Per the tests, an unknown or missing payMethod from a script also sets AUTO.
     */
    var cmbMethod = CmbPayMethod.AUTO

    enum class CmbPayMethod { AUTO, H5_ONLY, APP_ONLY }

    fun useSEPay(enabled: Boolean) {
        sePayEnabled = enabled
    }

    fun enableMiddlePage(enabled: Boolean, delaySeconds: Double) {
        middlePageEnabled = enabled
        middlePageDelaySeconds = delaySeconds
    }

    fun setCmbEnv(test: Boolean, url: String) {
        cmbTestEnv = test
        cmbUrl = url
    }

    fun setCmbPayMethod(method: CmbPayMethod) {
        cmbMethod = method
    }
}
