package com.cytetec.pro.data.storage.mappers.shop

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.shop.ProviderAddress

/**
 * Turns a provider's branch into an order point; each call gives a new Address.
 */
class ProviderAddressToAddressMapper {
    fun responseToCached(address: ProviderAddress): Address = Address().apply {
        lat = address.lat
        lon = address.lon
        label = address.label
        street = address.street
        house = address.house ?: ""
        city = address.city
        useType = "PROVIDER"
    }
}
