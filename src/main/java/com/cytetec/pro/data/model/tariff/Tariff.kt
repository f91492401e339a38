package com.cytetec.pro.data.model.tariff

/**
 * A tariff of the tenant. tariffType decides what the action button does.
 */
data class Tariff(
    var tariffId: String = "",
    var name: String = "",
    var description: String = "",
    var logo: String? = null,
    var cityId: String = "",
    var groupId: String? = null,
    var tariffType: String = TARIFF_TYPE_TAXI,
    var providerId: String = "0",
    var tariffLinkUrl: String? = null,
    var tariffLink: String? = null,
    var prepaymentRequired: Boolean = false,
    var allowOfferPrice: Boolean = false,
    var predvPrice: String? = null,
    var addressCount: String? = null,
    var forShop: Boolean = false
) {
    // Kept out of equality: selecting a tariff does not make it another tariff.
    var isSelected: Boolean = false
    var bonusData: BonusData? = null

    fun deepCopy(): Tariff = copy().also {
        it.isSelected = isSelected
        it.bonusData = bonusData?.copy()
    }

    companion object {
        const val TARIFF_TYPE_TAXI = "TAXI"
        const val TARIFF_TYPE_SHOP = "SHOP"
        const val TARIFF_TYPE_LINK = "LINK"
        const val TARIFF_TYPE_QUANTITATIVE = "QUANTITATIVE"
        const val TARIFF_TYPE_PRICE_OFFERING = "PRICE_OFFERING"
    }
}

/**
 * How far bonuses may pay for an order of a tariff.
 */
data class BonusData(
    var tariffId: String = "",
    var maxPaymentPercent: String = "0",
    var bonusPercent: String = "0"
)

data class TariffGroup(
    var groupId: String? = null,
    var name: String = "",
    var sort: Int = 0
) {
    companion object {
        // The "all tariffs" group shown before any group is chosen.
        fun defaultInstance() = TariffGroup(null, "")
    }
}
