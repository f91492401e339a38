package com.cytetec.pro.data.network

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.shop.CartItem

/**
 * The body of the cost and create-order requests.
 */
class OrderRequest(
    val tariffId: String,
    val cityId: String,
    val clientId: String?,
    val phone: String,
    val paymentType: String,
    val pan: String,
    val company: String,
    val orderType: String?,
    val orderTime: String,
    val comment: String,
    val bonus: String,
    val addresses: List<Address>,
    val promo: String?,
    val passenger: Passenger?,
    val cart: List<CartItem>,
    val summaryCost: String,
    val deliveryType: String?,
    val providerAddressId: String,
    val timeIntervalId: String?,
    val useBonus: Boolean,
    val prepaymentRequired: Boolean = false,
    val withIntercom: Boolean = false,
    val apartment: String? = null,
    val floor: String? = null,
    val quantity: String? = null,
    val optionIds: List<String> = emptyList(),
    // The car models the client does not want.
    val excludedCarModelIds: List<String> = emptyList()
)
