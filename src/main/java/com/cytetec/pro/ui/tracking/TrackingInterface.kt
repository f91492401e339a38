package com.cytetec.pro.ui.tracking

/**
 * What TrackingActivity asks of the trip screen it hosts: its buttons act through it.
 */
interface TrackingInterface {
    fun onCallSelected()
    fun onCancelSelected()
    fun isAllowCalls(): Boolean
    fun isAllowCancel(): Boolean
    fun isShowMap(): Boolean
}
