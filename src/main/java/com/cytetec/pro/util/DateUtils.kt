package com.cytetec.pro.util

import com.cytetec.pro.data.model.Profile
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Order times are "dd.MM.yyyy HH:mm:ss" and working hours "HH:mm", in the default locale, as
 * ShopCheckoutPresenter writes them.
 */
object DateUtils {
    const val ORDER_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss"

    fun isToday(timeMs: Long): Boolean = sameDay(Date(timeMs), Date())

    /**
     * True when a ("HH:mm") is strictly earlier in the day than b.
     */
    fun compareTime(a: String, b: String): Boolean = minutesOfDay(a) < minutesOfDay(b)

    /**
     * True when both order times fall on the same calendar day.
     */
    fun compareDate(a: String, b: String): Boolean = sameDay(parse(a), parse(b))

    /**
     * True when the day of a comes before the day of b. b may be a bare "dd.MM"; it then takes
     * the year of a.
     */
    fun compareDateTime(a: String, b: String): Boolean {
        val first = Calendar.getInstance().apply { time = parse(a) }
        val second = Calendar.getInstance()
        if (b.length > 5) {
            second.time = parse(b)
        } else {
            second.time = SimpleDateFormat("dd.MM", Locale.getDefault()).parse(b)!!
            second.set(Calendar.YEAR, first.get(Calendar.YEAR))
        }
        return first.get(Calendar.YEAR) * 400 + first.get(Calendar.DAY_OF_YEAR) <
                second.get(Calendar.YEAR) * 400 + second.get(Calendar.DAY_OF_YEAR)
    }

    /**
     * The order time as a Date on the device clock. The profile keeps no time zone of its own,
     * so the text is read as device time.
     */
    fun getFakeTimeFromString(time: String, profile: Profile): Date = parse(time)

    fun format(date: Date): String = SimpleDateFormat(ORDER_TIME_FORMAT, Locale.getDefault()).format(date)

    private fun parse(text: String): Date = SimpleDateFormat(ORDER_TIME_FORMAT, Locale.getDefault()).parse(text)!!

    private fun minutesOfDay(text: String): Int {
        val parts = text.trim().split(":")
        return parts[0].toInt() * 60 + parts[1].toInt()
    }

    private fun sameDay(a: Date, b: Date): Boolean {
        val ca = Calendar.getInstance().apply { time = a }
        val cb = Calendar.getInstance().apply { time = b }
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
                ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
    }
}
