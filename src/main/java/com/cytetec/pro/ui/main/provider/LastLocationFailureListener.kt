/*
 * Singleton task failure listener that only prints the exception's stack trace.
 */
package com.cytetec.pro.ui.main.provider

import com.google.android.gms.tasks.OnFailureListener

object LastLocationFailureListener : OnFailureListener {

    override fun onFailure(e: Exception) {
        e.printStackTrace()
    }
}
