/*
 * Holds the answers to the cost, create and info requests. Every field is nullable with a null
 * default, so a key the JSON lacks stays null and each read needs a null check.
 */
package com.cytetec.pro.data.network.response.order

import com.cytetec.pro.data.model.RouteLinePoint

class CostResult(
    val deliveryCost: String? = null,
    val summaryCost: String? = null,
    val summaryCostNoDiscount: String? = null,
    val discount: String? = null,
    val commentOrder: String? = null,
    val cartItems: List<CartItemResult>? = null,
    val timeInterval: List<TimeIntervalResult>? = null,
    val summaryTime: Double? = null,
    val summaryDistance: Double? = null,
    val routeLine: List<RouteLinePoint>? = null,
    // Seconds each free car of the tariff needs to reach the pickup.
    val carsDuration: List<Int>? = null
) {
    /**
     * price is a Double here, while priceWithDiscount is text.
     */
    class CartItemResult(
        val productId: String? = null,
        val quantity: Int? = null,
        val priceWithDiscount: String? = null,
        val price: Double? = null,
        val name: String? = null,
        val typeId: String? = null,
        val typeName: String? = null
    )

    class TimeIntervalResult(val id: String? = null, val date: String? = null, val value: String? = null)
}

/**
 * The prepayment field is called waitingForPrepayment here but waitingPrepayment in OrderInfo, so
 * each class reads its own JSON key.
 */
class CreateOrderResult(
    val orderId: String? = null,
    val waitingForPrepayment: Int? = null,
    val type: String? = null,
    val orderNumber: String? = null
)

class OrderInfo(
    val orderId: String? = null,
    val orderNumber: String? = null,
    val status: String? = null,
    val statusGroup: String? = null,
    val waitingPrepayment: Int? = null
)
