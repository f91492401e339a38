/*
 * Keeps the single device profile in a row with a fixed id, so each save replaces it, plus payment
 * types keyed by paymentId and countries keyed by code, all in LocalStore.
 */
package com.cytetec.pro.data.storage.dao

import com.cytetec.pro.data.model.Country
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.storage.LocalStore

/**
 * The user's profile (one per device), payment types and the country list as stored on the device.
 */
class ProfileDao(private val store: LocalStore) {

    fun getProfile(): Profile? = store.get(PROFILE, CURRENT)

    fun saveProfile(profile: Profile) = store.put(PROFILE, CURRENT, profile)

    fun setProfileCityId(profileId: String, cityId: String) {
        // Changes the city only when the stored profile has the given id; no profile, or a
        // different id, leaves the store untouched.
        getProfile()?.takeIf { it.id == profileId }?.let {
            it.cityId = cityId
            saveProfile(it)
        }
    }

    fun getPaymentList(): List<PaymentType> = store.list(PAYMENT)

    fun savePayment(payment: PaymentType) = store.put(PAYMENT, payment.paymentId, payment)

    fun getPayment(paymentId: String): PaymentType? = store.get(PAYMENT, paymentId)

    fun deletePaymentList() = store.deleteAll(PAYMENT)

    fun getCountry(code: String): Country? = store.get(COUNTRY, code)

    companion object {
        const val PROFILE = "profile"
        const val CURRENT = "current"
        const val PAYMENT = "payment"
        const val COUNTRY = "country"
    }
}
