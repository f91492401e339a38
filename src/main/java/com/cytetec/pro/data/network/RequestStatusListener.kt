package com.cytetec.pro.data.network

/**
 * Lets a screen repeat a request that failed.
 */
interface RequestStatusListener {
    fun onRepeat()
}
