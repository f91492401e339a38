/*
 * Turns the cost response's time intervals into OrderTimeInterval values; a null list gives an
 * empty list, and a null date or value gives an empty string.
 */
package com.cytetec.pro.data.storage.mappers.order

import com.cytetec.pro.data.model.shop.OrderTimeInterval
import com.cytetec.pro.data.network.response.order.CostResult

class TimeIntervalToOrderTimeIntervalMapper {
    fun responseToCachedList(list: List<CostResult.TimeIntervalResult>?): List<OrderTimeInterval> =
        list.orEmpty().map { OrderTimeInterval(it.id, it.date ?: "", it.value ?: "") }
}
