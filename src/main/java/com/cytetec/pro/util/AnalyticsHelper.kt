// Stand-in for the analytics service (none is linked): events go to the log, where they can be followed.
package com.cytetec.pro.util

import android.app.Activity
import android.os.Bundle
import timber.log.Timber

object AnalyticsHelper {
    fun pushEvent(activity: Activity, event: String, params: Bundle) {
        val values = params.keySet().sorted().joinToString { "$it=${params.get(it)}" }
        Timber.i("analytics %s from %s: %s", event, activity.javaClass.simpleName, values)
    }
}
