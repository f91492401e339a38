package com.cytetec.pro.data.model.shop

import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.base.Point
import com.google.android.gms.maps.model.LatLng
import java.io.Serializable

data class CategoryTitle(val text: String) : IHasId

class News(
    var newsId: String? = null,
    var title: String = "",
    var content: String = "",
    var image: String? = null,
    var date: String = ""
) : IHasId

/**
 * A delivery slot that the back end offers for a shop order.
 */
class OrderTimeInterval(
    var intervalId: String? = null,
    var date: String = "",
    var value: String = ""
)

class ProductPhoto(var url: String = "") : Serializable

/**
 * A variant of a product (size, portion) with its own price; additives belong to a type.
 */
class ProductType(
    var typeId: String = "",
    var productId: String = "",
    var name: String = "",
    var price: String = "0",
    var additives: List<ProductAdditive> = emptyList()
) : Serializable

class ProductAdditive(
    var additiveId: String = "",
    var typeId: String = "",
    var name: String = "",
    var price: String = "0"
) : Serializable

class Provider(
    var providerId: String = "",
    var name: String? = null,
    var logo: String? = null,
    var description: String? = null,
    var catalogType: String? = null,
    // Comma-separated, e.g. "delivery,pickup".
    var deliveryType: String? = null,
    var averageDeliveryTime: String = "0",
    var averageCookingTime: String = "0",
    var minOrderSum: String? = null,
    var specializationId: String? = null,
    var tariffId: String = ""
) : IHasId

/**
 * A provider's branch. Working hours are "HH:mm".
 */
class ProviderAddress(
    var addressId: String = "",
    var providerId: String = "",
    var lat: String? = null,
    var lon: String? = null,
    override var label: String = "",
    override var street: String? = null,
    override var house: String? = null,
    var city: String = "",
    var timeOpen: String = "00:00",
    var timeClose: String = "23:59",
    var isWorkingNow: Boolean = true
) : Point {
    override val location: LatLng
        get() = LatLng(lat?.toDoubleOrNull() ?: 0.0, lon?.toDoubleOrNull() ?: 0.0)
}

data class Section(
    var sectionId: String = "",
    var providerId: String = "",
    var name: String = "",
    var sort: Int = 0
) : IHasId {
    // Kept out of equality: a section stays the same section when it is checked.
    var isChecked: Boolean = false
}

class Specialization(
    var specializationId: String = "",
    var name: String = "",
    var image: String? = null,
    var isChecked: Boolean = false
) : IHasId
