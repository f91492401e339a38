/*
 * Holds one order point with its coordinates as text and moves it between Android components
 * through a Parcel. writeToParcel and createFromParcel must handle the same fields in the same
 * order, because a Parcel holds no field names. location turns the text into a LatLng.
 * isAddressEmpty tells a point without coordinates apart from one that really sits at 0.0.
 */
package com.cytetec.pro.data.model

import android.os.Parcel
import android.os.Parcelable
import com.cytetec.pro.data.model.base.Point
import com.google.android.gms.maps.model.LatLng

/**
 * An order point. Coordinates are kept as text, as the back end sends them.
 */
class Address() : Point, Parcelable {
    var id: String = ""
    var lat: String? = null
    var lon: String? = null
    override var label: String = ""
    override var street: String? = null
    override var house: String = ""
    var city: String = ""
    var hash: String = ""
    var useType: String = ""
    var isGps: Boolean = false
    var orderId: String = ""
    var position: Int = 0
    var comment: String = ""

    /**
     * Double.toString keeps full precision, so 55.751244 becomes "55.751244"; every other field
     * keeps its default.
     */
    constructor(latLng: LatLng) : this() {
        lat = latLng.latitude.toString()
        lon = latLng.longitude.toString()
    }

    constructor(isGps: Boolean, useType: String, label: String) : this() {
        this.isGps = isGps
        this.useType = useType
        this.label = label
    }

    // Unparsable coordinates fall back to 0.0 so callers always get a point.
    override val location: LatLng
        get() = LatLng(lat?.toDoubleOrNull() ?: 0.0, lon?.toDoubleOrNull() ?: 0.0)

    /**
     * Only null or empty text counts here, so lat "abc" is not empty, yet location reads it as
     * 0.0.
     */
    val isAddressEmpty: Boolean
        get() = lat.isNullOrEmpty() || lon.isNullOrEmpty()

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id); dest.writeString(lat); dest.writeString(lon)
        dest.writeString(label); dest.writeString(street); dest.writeString(house)
        dest.writeString(city); dest.writeString(hash); dest.writeString(useType)
        // isGps goes into the parcel as the int 1 or 0, and the reader takes only 1 as true.
        dest.writeInt(if (isGps) 1 else 0); dest.writeString(orderId); dest.writeInt(position)
        dest.writeString(comment)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Address> {
        override fun createFromParcel(source: Parcel) = Address().apply {
            // A null read back becomes "" for the non-null fields, while lat, lon and street keep
            // null.
            id = source.readString() ?: ""; lat = source.readString(); lon = source.readString()
            label = source.readString() ?: ""; street = source.readString(); house = source.readString() ?: ""
            city = source.readString() ?: ""; hash = source.readString() ?: ""; useType = source.readString() ?: ""
            isGps = source.readInt() == 1; orderId = source.readString() ?: ""; position = source.readInt()
            comment = source.readString() ?: ""
        }

        override fun newArray(size: Int) = arrayOfNulls<Address>(size)
    }
}
