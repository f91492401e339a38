package com.cytetec.pro.ui.other.maps

import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.google.android.gms.maps.model.LatLng

/**
 * What the screens ask of a map fragment. The flag parameters carry the names MainFragment calls
 * them by, since Kotlin checks named arguments against this declaration; implementations may name
 * them after what they do with them.
 */
interface MapContoller {
    fun getMarkerCoords(): LatLng
    fun onCarBusyEvent(car: Car?)
    fun onUpdateTenantCity()
    fun moveToAddress(address: Address, autoSelect: Boolean, checkUseType: Boolean, updateAddress: Boolean)
    fun showFreeCars(carList: List<Car>)
    fun showCarsDuration(durationList: List<Int>)
    fun showCurrentLocation(coord: LatLng, moveCamera: Boolean, force: Boolean, updateAddress: Boolean)
    fun showRoute(coordinates: List<LatLng>?)
    fun onUpdatePoints(withRipple: Boolean)
    fun animateCameraByAddressList()
    fun moveCameraToPoint(point: LatLng, includePadding: Boolean, animate: Boolean, force: Boolean)
    fun clearPointsMarkers()
    fun setGesturesEnabled(enabled: Boolean)
    fun setShowCurrentLocation(show: Boolean)
    fun setAddressList(addressList: List<Address>)
    fun setOrder(order: Order)
    fun setProfile(profile: Profile)
    fun setCarTime(time: Int)
    fun setCurrentLocation(currentLocation: LatLng)
    fun setOffset(offset: Int)
}
