package com.cytetec.pro.util

import java.math.BigDecimal
import java.math.RoundingMode

object RoundUtils {
    /**
     * A whole value shows without decimals, any other with at most two: 150.0 gives "150",
     * 99.5 gives "99.5". A missing value counts as 0.
     */
    fun getCostInteger(value: Double?): String =
        BigDecimal(value ?: 0.0).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
