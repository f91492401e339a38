/*
 * Gives the app's label from its application info as a plain string.
 */
package com.cytetec.pro.util

import android.content.Context

object MediaTools {
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()
}
