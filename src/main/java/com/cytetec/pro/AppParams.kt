package com.cytetec.pro

/**
 * Build-time switches of this app's flavour.
 */
object AppParams {
    // Shop orders are placed into delivery slots offered by the back end, not at a free time.
    const val WITH_SHOP_INTERVALS = true
    const val WITH_SHOW_PROMO_ON_CHECKOUT = true
}
