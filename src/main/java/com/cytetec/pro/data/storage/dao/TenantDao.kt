package com.cytetec.pro.data.storage.dao

import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.tariff.BonusData
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.data.storage.LocalStore

/**
 * The tenant's cities, tariffs, tariff groups, bonus rules and news as stored on the device.
 */
class TenantDao(private val store: LocalStore) {

    fun getCityList(): List<City>? = store.list<City>(CITY).ifEmpty { null }

    fun getFirstCity(): City? = store.list<City>(CITY).firstOrNull()

    fun getCity(cityId: String): City? = store.get(CITY, cityId)

    fun saveCityList(list: List<City>) = replace(CITY, list) { it.cityId }

    /**
     * With a city, only that city's tariffs; tariffs stored without a city belong to every city.
     */
    fun getTariffList(cityId: String? = null): List<Tariff> = store.list<Tariff>(TARIFF)
        .filter { cityId == null || it.cityId.isEmpty() || it.cityId == cityId }

    fun getTariff(tariffId: String): Tariff? = store.get(TARIFF, tariffId)

    fun saveTariffList(list: List<Tariff>) = replace(TARIFF, list) { it.tariffId }

    fun deleteTariffList() = store.deleteAll(TARIFF)

    fun getTariffGroupList(): List<TariffGroup> = store.list(TARIFF_GROUP)

    fun saveTariffGroupList(list: List<TariffGroup>) = replace(TARIFF_GROUP, list) { it.groupId ?: "" }

    fun getBonusData(tariffId: String): BonusData? = store.get(BONUS, tariffId)

    fun saveBonusData(data: BonusData) = store.put(BONUS, data.tariffId, data)

    fun getNewsList(): List<News> = store.list(NEWS)

    fun saveNewsList(list: List<News>) = replace(NEWS, list) { it.newsId ?: "" }

    // In one transaction, so a list read on another thread is never half replaced.
    private fun <T : Any> replace(kind: String, list: List<T>, id: (T) -> String) {
        val db = store.writableDatabase
        db.beginTransaction()
        try {
            store.deleteAll(kind)
            list.forEach { store.put(kind, id(it), it) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        const val CITY = "city"
        const val TARIFF = "tariff"
        const val TARIFF_GROUP = "tariff_group"
        const val BONUS = "bonus"
        const val NEWS = "news"
    }
}
