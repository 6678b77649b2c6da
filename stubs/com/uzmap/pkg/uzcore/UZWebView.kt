// Stand-in for the host engine's web view: it only carries the Activity that hosts the module.
package com.uzmap.pkg.uzcore

import android.app.Activity

class UZWebView(val activity: Activity)
