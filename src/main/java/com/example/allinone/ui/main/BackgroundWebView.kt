package com.example.allinone.ui.main

import android.content.Context
import android.webkit.WebView

/**
 * Always reports the window as visible to WebView, so page timers and audio keep running while the
 * app is in the background.
 */
class BackgroundWebView(context: Context) : WebView(context) {
    override fun onWindowVisibilityChanged(visibility: Int) {
        // Force visibility to VISIBLE so the web page's background timers and audio continue functioning
        super.onWindowVisibilityChanged(android.view.View.VISIBLE)
    }

    /**
     * Overridden alongside onWindowVisibilityChanged so the real visibility is replaced on the
     * dispatch path as well as in the callback.
     */
    override fun dispatchWindowVisibilityChanged(visibility: Int) {
        // Force visibility to VISIBLE to spoof the web page perspective
        super.dispatchWindowVisibilityChanged(android.view.View.VISIBLE)
    }
}
