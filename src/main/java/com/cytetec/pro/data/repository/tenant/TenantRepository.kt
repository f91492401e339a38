/*
 * Reads and saves the tenant's cities, tariffs, tariff groups, bonus rules and news through
 * TenantDao, and forwards tenant-wide requests to ApiService, with each reply reaching its
 * listener through deliver. Only the city and news requests store their answers before delivering
 * them; the other replies are handed on unsaved.
 */
package com.cytetec.pro.data.repository.tenant

import com.cytetec.pro.data.model.tenant.Referral
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.CarModel
import com.cytetec.pro.data.network.response.trip.TripOptionsItem
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.tariff.BonusData
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.data.network.ApiService
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.deliver
import com.cytetec.pro.data.network.response.ClientBalancesResult
import com.cytetec.pro.data.storage.dao.TenantDao

/**
 * Holds no state of its own; every read goes to the store through the DAO.
 */
class TenantRepository(private val tenantDao: TenantDao, private val apiService: ApiService) {

    /**
     * The DAO returns null for an empty city kind, so this maps that case to an empty list.
     */
    fun getTenantCityList(): List<City> = tenantDao.getCityList() ?: emptyList()

    fun getCity(cityId: String): City? = tenantDao.getCity(cityId)

    fun saveCityList(list: List<City>) = tenantDao.saveCityList(list)

    fun getTariffList(cityId: String? = null): List<Tariff> = tenantDao.getTariffList(cityId)

    /**
     * Only for a tariff already stored: screens are opened from a tariff that the list showed.
     */
    fun getTariff(tariffId: String): Tariff =
        tenantDao.getTariff(tariffId) ?: throw NoSuchElementException("Tariff $tariffId is not stored")

    fun saveTariffList(list: List<Tariff>) {
        tenantDao.saveTariffList(list)
        // Bonus rules are stored as their own rows keyed by tariff id; copy puts the owning
        // tariff's id on each one, so getBonusData(tariffId) finds it. Tariffs without bonusData
        // write no row.
        list.forEach { tariff -> tariff.bonusData?.let { tenantDao.saveBonusData(it.copy(tariffId = tariff.tariffId)) } }
    }

    /**
     * Clears tariffs only; stored bonus rows are a separate kind and are left in place.
     */
    fun deleteTariffList() = tenantDao.deleteTariffList()

    fun getTariffGroupList(): List<TariffGroup> = tenantDao.getTariffGroupList()

    fun saveTariffGroupList(list: List<TariffGroup>) = tenantDao.saveTariffGroupList(list)

    fun getBonusData(tariffId: String): BonusData? = tenantDao.getBonusData(tariffId)

    fun getNewsList(): List<News> = tenantDao.getNewsList()

    fun saveNewsList(list: List<News>) = tenantDao.saveNewsList(list)

    // The taxi order screen's requests; the presenter stores what it keeps.
    fun requestTariffList(cityId: String, listener: RequestCallbackListener<List<Tariff>>) {
        // Not saved here; saveTariffList is a separate call.
        apiService.getTariffList(cityId).deliver(listener)
    }

    fun requestTariffGroupList(cityId: String, listener: RequestCallbackListener<List<TariffGroup>>) {
        apiService.getTariffGroupList(cityId).deliver(listener)
    }

    fun requestTariffOptions(tariffId: String, listener: RequestCallbackListener<List<TripOptionsItem>>) {
        apiService.getTariffOptions(tariffId).deliver(listener)
    }

    fun requestCarModels(cityId: String, tariffId: String, listener: RequestCallbackListener<List<CarModel>>) {
        apiService.getCarModels(cityId, tariffId).deliver(listener)
    }

    fun requestFreeCars(lat: Double, lon: Double, tariffId: String, listener: RequestCallbackListener<List<Car>>) {
        apiService.getFreeCars(lat, lon, tariffId).deliver(listener)
    }

    fun getClientBalance(profile: Profile, listener: RequestCallbackListener<ClientBalancesResult>) {
        // Balances are requested for the profile's client, phone and city, and are not stored.
        apiService.getClientBalance(profile.clientId, profile.phone, profile.cityId).deliver(listener)
    }

    fun requestCityList(listener: RequestCallbackListener<List<City>>) {
        // also returns the list unchanged after saveCityList has replaced every stored city in one
        // transaction.
        apiService.getCityList().map { it.also(::saveCityList) }.deliver(listener)
    }

    fun requestNewsList(cityId: String, listener: RequestCallbackListener<List<News>>) {
        // Same pattern as the city list: the news are replaced in the store, then the same list
        // goes to the listener.
        apiService.getNewsList(cityId).map { it.also(::saveNewsList) }.deliver(listener)
    }

    fun getReferralList(profile: Profile, listener: RequestCallbackListener<List<Referral>>) {
        apiService.getReferralList(profile.clientId, profile.phone, profile.cityId).deliver(listener)
    }

    /**
     * The answer is the referral with the client's own code.
     */
    fun activateReferral(profile: Profile, referralId: String, listener: RequestCallbackListener<Referral>) {
        apiService.activateReferral(profile.clientId, profile.phone, referralId).deliver(listener)
    }
}
