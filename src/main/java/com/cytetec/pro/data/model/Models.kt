/*
 * Plain holders of back-end records, with a default for every constructor parameter and field, so
 * each class can be built with no arguments and filled in afterwards.
 */
package com.cytetec.pro.data.model

class Car(var lat: Double = 0.0, var lon: Double = 0.0, var bearing: Float = 0f)

class CarModel(var modelId: String = "", var name: String = "")

/**
 * A tenant city; polygon is its border as [lat, lon] pairs, which DetectCity tests points against.
 */
class City(
    var cityId: String = "",
    var cityName: String = "",
    var currency: String = "",
    var phone: String? = null,
    var lat: Double? = null,
    var lon: Double? = null,
    var polygon: List<List<Double>> = emptyList()
)

class Country(var code: String = "", var name: String = "")

class Passenger(var name: String = "", var lastName: String = "") {
    var phone: String = ""
}

class PaymentType(var paymentType: String = "", var paymentId: String = "") {
    var name: String = ""
    var brand: String? = null
    var expiry: String? = null
}

class Profile {
    var id: String = ""
    /**
     * Null when unknown; the client_id parameters in ApiService accept null, and Retrofit leaves a
     * null query out of the URL.
     */
    var clientId: String? = null
    var cityId: String = ""
    var balanceCurrency: String = ""
    /**
     * Amounts are kept as text and start at "0" rather than empty, so a profile that is never
     * filled still holds a number-like value.
     */
    var balanceValue: String = "0"
    var creditLimit: String = "0"
    var bonusValue: String = "0"
    var bonusId: String = ""
    var bonusUdsState: Boolean = false
    /**
     * CASH is not in BusinessConstants.PAYMENT_CASHLESS_ARRAY, so a new profile starts with a
     * payment type that is not cashless.
     */
    var paymentType: String = "CASH"
    var pan: String = ""
    var company: String = ""
    var phone: String = ""
    var authorized: Boolean = false
    var photo: String? = null
    var name: String = ""
    var surname: String = ""
    // Selects the map provider for MapFactory.
    var map: String = "yandex"
}

class RouteLinePoint(var lat: Double = 0.0, var lon: Double = 0.0, var color: String = "")
