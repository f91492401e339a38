package com.cytetec.pro.util.ui

import android.os.SystemClock
import android.view.View

/**
 * Drops clicks that come within half a second of the last handled one, so a double tap does not
 * start the same action twice.
 */
abstract class DebouncingOnClickListener : View.OnClickListener {
    private var lastClick = 0L

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < INTERVAL_MS) return
        lastClick = now
        doClick(v)
    }

    abstract fun doClick(view: View)

    companion object {
        private const val INTERVAL_MS = 500L
    }
}
