package com.cytetec.pro.data.model.shop.other

/**
 * value is the name the back end and the order use.
 */
enum class DeliveryType(val value: String) {
    DELIVERY("delivery"),
    PICKUP("pickup")
}
