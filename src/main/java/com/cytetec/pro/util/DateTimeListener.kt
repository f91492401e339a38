package com.cytetec.pro.util

import com.cytetec.pro.data.model.Profile
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener
import java.util.Date

/**
 * Hands the picked date on as an order time string, the form the order keeps.
 */
class DateTimeListener(private val profile: Profile, private val listener: OnAction) : SlideDateTimeListener() {

    override fun onDateTimeSet(date: Date) {
        listener.setTime(DateUtils.format(date))
    }

    interface OnAction {
        fun setTime(it: String)
    }
}
