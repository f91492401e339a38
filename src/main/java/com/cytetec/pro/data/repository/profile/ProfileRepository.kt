package com.cytetec.pro.data.repository.profile

import com.cytetec.pro.data.PreferencesHelper
import com.cytetec.pro.data.network.deliver
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.model.Country
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.ApiService
import com.cytetec.pro.data.storage.dao.ProfileDao
import okhttp3.ResponseBody
import java.util.UUID

class ProfileRepository(
    private val profileDao: ProfileDao,
    private val apiService: ApiService,
    private val preferencesHelper: PreferencesHelper
) {

    /**
     * Before the first sign-in the user still has a profile: a guest one, stored so its id stays.
     */
    fun getProfile(): Profile = profileDao.getProfile()
        ?: Profile().also {
            it.id = UUID.randomUUID().toString()
            profileDao.saveProfile(it)
        }

    fun updateProfile(profile: Profile) = profileDao.saveProfile(profile)

    fun getPaymentList(): List<PaymentType> = profileDao.getPaymentList()

    fun deletePaymentList() = profileDao.deletePaymentList()

    /**
     * paymentId is the card number for cards and the type itself otherwise.
     */
    fun addPaymentType(paymentId: String, paymentType: String, name: String?, brand: String?, expiry: String?) {
        profileDao.savePayment(PaymentType(paymentType, paymentId).also {
            it.name = name ?: ""
            it.brand = brand
            it.expiry = expiry
        })
    }

    /**
     * A card number finds its card, so a listed card is not added twice.
     */
    fun getPaymentByType(type: String?): PaymentType? =
        getPaymentList().firstOrNull { it.paymentType == type || it.paymentId == type }

    fun getPayment(id: String?): PaymentType? = id?.let { profileDao.getPayment(it) }

    fun getCountryByCode(code: String): Country? = profileDao.getCountry(code)

    fun requestSmsCode(phone: String, listener: RequestCallbackListener<ResponseBody>) {
        apiService.requestSmsCode(phone).deliver(listener)
    }

    /**
     * The confirmed client's profile replaces the stored one and is signed in; the device keeps its id.
     * The push token that RegistrationIntentService stored goes with the confirmation, so the back end
     * can reach the signed-in client.
     */
    fun confirmSmsCode(phone: String, code: String, listener: RequestCallbackListener<Profile>) {
        val local = getProfile()
        val token = preferencesHelper.prefs.getString("device_token", null)
        apiService.confirmSmsCode(phone, code, token).map { remote ->
            remote.id = local.id
            remote.authorized = true
            if (remote.cityId.isEmpty()) remote.cityId = local.cityId
            updateProfile(remote)
            remote
        }.deliver(listener)
    }

    /**
     * A guest profile with the device's id and city takes the signed-in one's place.
     */
    fun logout() {
        val local = getProfile()
        updateProfile(Profile().also {
            it.id = local.id
            it.cityId = local.cityId
        })
        deletePaymentList()
    }

    /**
     * The back end's copy replaces the stored profile; the device keeps its own id, sign-in state
     * and the payment chosen on it.
     */
    fun requestProfile(profile: Profile, listener: RequestCallbackListener<Profile>) {
        apiService.getClientProfile(profile.clientId, profile.phone).map { remote ->
            remote.id = profile.id
            remote.authorized = profile.authorized
            remote.paymentType = profile.paymentType
            remote.pan = profile.pan
            remote.company = profile.company
            if (remote.cityId.isEmpty()) remote.cityId = profile.cityId
            updateProfile(remote)
            remote
        }.deliver(listener)
    }
}
