// Stand-in for the SlideDateTimePicker library (not served). The date and then the time are
// picked with Android's own dialogs, and the result goes to the listener as one Date.
package com.github.jjobes.slidedatetimepicker

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date

class SlideDateTimePicker private constructor(private val activity: Activity, private val options: Builder) {

    fun show() {
        val calendar = Calendar.getInstance().apply { time = options.initialDate ?: Date() }
        val dateDialog = DatePickerDialog(
            activity,
            { _, year, month, day ->
                calendar.set(year, month, day)
                showTime(calendar)
            },
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)
        )
        options.maxDate?.let { dateDialog.datePicker.maxDate = it.time }
        // The picker's cancel button cancels the dialog, so this covers it as well as Back.
        dateDialog.setOnCancelListener { options.listener?.onDateTimeCancel() }
        if (!options.notShowNow) {
            dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Now") { _, _ ->
                options.listener?.onDateTimeSet(Date())
            }
        }
        dateDialog.show()
        tint(dateDialog)
    }

    private fun showTime(calendar: Calendar) {
        val timeDialog = TimePickerDialog(
            activity,
            { _, hour, minute ->
                calendar.set(Calendar.HOUR_OF_DAY, hour)
                calendar.set(Calendar.MINUTE, minute)
                calendar.set(Calendar.SECOND, 0)
                options.listener?.onDateTimeSet(calendar.time)
            },
            calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), options.is24HourTime
        )
        timeDialog.setOnCancelListener { options.listener?.onDateTimeCancel() }
        timeDialog.show()
        tint(timeDialog)
    }

    // The confirming button takes the indicator colour, the others the line colour.
    private fun tint(dialog: Dialog) {
        val alert = dialog as android.app.AlertDialog
        options.indicatorColor?.let { alert.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(it) }
        options.lineColor?.let { color ->
            alert.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
            alert.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
        }
    }

    /** The dialogs are plain ones bound to the activity given to build(), so no fragment manager is needed. */
    @Suppress("UNUSED_PARAMETER")
    class Builder(fragmentManager: FragmentManager) {
        internal var listener: SlideDateTimeListener? = null
        internal var initialDate: Date? = null
        internal var maxDate: Date? = null
        internal var is24HourTime = false
        internal var indicatorColor: Int? = null
        internal var lineColor: Int? = null
        internal var notShowNow = true

        fun setListener(listener: SlideDateTimeListener) = apply { this.listener = listener }
        fun setInitialDate(date: Date) = apply { initialDate = date }
        fun setMaxDate(date: Date) = apply { maxDate = date }
        fun setIs24HourTime(is24HourTime: Boolean) = apply { this.is24HourTime = is24HourTime }
        fun setIndicatorColor(color: Int) = apply { indicatorColor = color }
        fun setLineColor(color: Int) = apply { lineColor = color }
        fun setNotShowNow(notShowNow: Boolean) = apply { this.notShowNow = notShowNow }
        fun build(activity: Activity) = SlideDateTimePicker(activity, this)
    }
}
