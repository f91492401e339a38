// Stand-in for the SlideDateTimePicker library (not served): the listener the picker reports to.
package com.github.jjobes.slidedatetimepicker

import java.util.Date

abstract class SlideDateTimeListener {
    abstract fun onDateTimeSet(date: Date)

    // Most callers only care about a chosen date, so cancelling is optional to handle.
    open fun onDateTimeCancel() {}
}
