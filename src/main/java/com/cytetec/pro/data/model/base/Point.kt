package com.cytetec.pro.data.model.base

import com.google.android.gms.maps.model.LatLng

/**
 * A place the user can pick: a customer address or a provider's branch.
 */
interface Point {
    val label: String
    val street: String?
    val house: String?
    val location: LatLng
}
