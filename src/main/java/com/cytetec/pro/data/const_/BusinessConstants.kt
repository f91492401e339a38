package com.cytetec.pro.data.const_

object BusinessConstants {
    // Order statuses during which a car is on its way or the ride is going on.
    val STATUSES_EXECUTING = listOf("car_assigned", "car_at_place", "executing")
    val PAYMENT_CASHLESS_ARRAY = arrayOf("CARD", "CORP_BALANCE", "PERSONAL_ACCOUNT")
}
