/*
 * Shows a Yandex MapKit map inside a Fragment and implements MapContoller, so a host can drive it:
 * the host pushes state through the setters (addresses, order, profile, location, car time) and
 * then calls methods that redraw placemarks, the route, cars and the camera. Results go back
 * through MapFactory.MapFragmentCallback as state changes, motion events, reverse lookups of the
 * camera target, detected city polygons and arrival durations. Every placemark lives in one
 * MapObjectCollection, mapObjects, which onUpdatePoints and showCarsDuration drop and recreate, so
 * the marker lists that point into it are cleared or rebuilt alongside. Code-driven camera moves
 * set isCameraMovesNow and clear it in their callbacks, and onCameraIdle reads it with
 * isMovedWithReverse to tell user drags from programmatic moves. Setup runs in order: onCreate
 * loads cities and the profile, onCreateView inflates the view and schedules onMapReady, which
 * builds the location layer, the collection and the start position.
 */
package com.cytetec.pro.ui.other.maps.yandex

import android.Manifest
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.animation.FloatEvaluator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.storage.dao.ProfileDao
import com.cytetec.pro.data.storage.dao.TenantDao
import com.cytetec.pro.ui.other.maps.MapContoller
import com.cytetec.pro.ui.other.maps.MapFactory
import com.cytetec.pro.ui.other.maps.utils.PointUtils
import com.cytetec.pro.util.DetectCity
import com.yandex.mapkit.Animation
import com.yandex.mapkit.MapKitFactory
import com.yandex.mapkit.geometry.BoundingBox
import com.yandex.mapkit.geometry.BoundingBoxHelper
import com.yandex.mapkit.geometry.Point
import com.yandex.mapkit.geometry.PolylineBuilder
import com.yandex.mapkit.layers.ObjectEvent
import com.yandex.mapkit.map.CameraListener
import com.yandex.mapkit.map.CameraPosition
import com.yandex.mapkit.map.CameraUpdateReason
import com.yandex.mapkit.map.IconStyle
import com.yandex.mapkit.map.Map
import com.yandex.mapkit.map.MapObjectCollection
import com.yandex.mapkit.map.PlacemarkMapObject
import com.yandex.mapkit.map.PolylineMapObject
import com.yandex.mapkit.map.RotationType
import com.yandex.mapkit.mapview.MapView
import com.yandex.mapkit.user_location.UserLocationLayer
import com.yandex.mapkit.user_location.UserLocationObjectListener
import com.yandex.mapkit.user_location.UserLocationView
import com.yandex.runtime.i18n.I18nManagerFactory
import com.yandex.runtime.image.ImageProvider
import com.yandex.runtime.ui_view.ViewProvider

import java.util.Locale
import java.util.concurrent.TimeUnit

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * As a CameraListener every camera change arrives in onCameraPositionChanged; the
 * UserLocationObjectListener callbacks are empty, and the location layer is only shown or hidden.
 */
class FragmentYMap() : Fragment(), CameraListener, MapContoller, UserLocationObjectListener {

    private val TAG = javaClass.simpleName

    /**
     * True from the start of a programmatic move until its CameraCallback runs, and during a
     * camera motion that has not finished; onCameraIdle uses it so a drag reports motion start
     * only once.
     */
    private var isCameraMovesNow: Boolean = false
    private var map: Map? = null
    private lateinit var root: View
    private var mapObjects: MapObjectCollection? = null

    private var currentlocation: LatLng? = null
    /**
     * Set when the busy car's mark is first created and cleared when the user finishes a drag;
     * while true, each onCarBusyEvent recenters on the car and showCurrentLocation leaves
     * centerCameraByAddresses alone.
     */
    private var centerCameraByCar = false
    /**
     * Starts true and is cleared by any finished move or a new drag; while true, onUpdatePoints
     * fits the camera to all addresses.
     */
    private var centerCameraByAddresses = true
    /**
     * Armed by showCurrentLocation, moveCameraToPoint or a finished drag with at most one address;
     * the next finished move then sends one reverse request and disarms it.
     */
    private var isMovedWithReverse = true
    /**
     * Minutes to the nearest free car, from showCarsDuration or setCarTime; 0 means none is known.
     */
    private var nearestDuration: Int = 0

    /**
     * Placeholder until setOrder replaces it; branches below compare status with "temp", "new" and
     * "car_assigned" and orderType with "SHOP".
     */
    private var order: Order = Order("temp")
    private var profile: Profile? = null
    private var city: City? = null
    private var carBusy: Car? = null

    /**
     * The ripple animator; a new ripple cancels the old one, and stopRippleAnimation and
     * onDestroyView cancel it too.
     */
    private var valueAnimator: ValueAnimator? = null
    /**
     * Last polyline added by showRoute; animateCameraByAddressList adds its geometry to the bounds
     * while it is set.
     */
    private var routeObject: PolylineMapObject? = null
    /**
     * Placemark of the assigned car; null until the first onCarBusyEvent or after
     * clearBusyCarMarker.
     */
    private var carBusyMark: PlacemarkMapObject? = null
    /**
     * Free-car placemarks in the current collection, kept so clearFreeCarMarkers can remove them.
     */
    private var carsObjectList: MutableList<PlacemarkMapObject> = mutableListOf()
    /**
     * Address placemarks (pickup and stops) in the current collection, emptied by
     * clearPointsMarkers.
     */
    private var addressObjectList: MutableList<PlacemarkMapObject> = mutableListOf()
    /**
     * Last car list given to showFreeCars.
     */
    private var freeCarList: MutableList<Car> = mutableListOf()
    private var addressList: MutableList<Address> = mutableListOf()
    /**
     * Maps a coordinate to a tenant City; rebuilt from the DAO in onCreate and onUpdateTenantCity.
     */
    private var detectCity: DetectCity? = null

    // state
    companion object {
        /**
         * Sent through onMapChangedState once onMapReady has set up the map; STATE_IDLE follows
         * each finished move that was armed for a reverse lookup.
         */
        const val STATE_START = 1
        const val STATE_IDLE = 2

        /**
         * Goes through the secondary constructor, so the values live only in fields.
         */
        fun newInstance(
            callBack: MapFactory.MapFragmentCallback,
            offset: Int,
            activeState: Boolean
        ) = FragmentYMap(callBack, offset, activeState)
    }

    /**
     * Created in onMapReady only when fine location permission is granted; otherwise it stays null
     * and setShowCurrentLocation does nothing.
     */
    private var userLocationLayer: UserLocationLayer? = null

    /**
     * Koin resolves both DAOs lazily, on first use in onCreate.
     */
    private val tenantDao: TenantDao by inject()
    private val profileDao: ProfileDao by inject()

    private var callBack: MapFactory.MapFragmentCallback? = null
    private var mapOffset: Int = 0
    private var isActiveState = false
    /**
     * Resolved from the theme in onCreateView; used as the route stroke and the ripple fill.
     */
    private var accentColor: Int = 0


    /**
     * The arguments are kept only in fields, not in the arguments bundle. The no-argument
     * constructor, which the system uses to recreate the map, leaves offset 0 and isActiveState
     * false; onAttach then takes the host as callBack.
     */
    constructor(
        callBack: MapFactory.MapFragmentCallback,
        offset: Int,
        activeState: Boolean
    ) : this() {
        this.callBack = callBack
        this.mapOffset = offset
        this.isActiveState = activeState
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A callback given to the constructor wins; otherwise the parent fragment, then the host
        // context, is used if it implements the interface. It can stay null, and every callback
        // call below is null-safe.
        if (callBack == null) callBack = parentFragment as? MapFactory.MapFragmentCallback ?: context as? MapFactory.MapFragmentCallback
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null city list becomes an empty one, so detectCity is always built here.
        val list = tenantDao.getCityList()
        detectCity = DetectCity(list ?: emptyList())
        profile = profileDao.getProfile()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the root's layout_ attributes are not resolved against
        // container; the fragment manager attaches the returned view.
        root = inflater.inflate(R.layout.fragment_yandex_map, null)
        val mapView = root.findViewById<MapView>(R.id.map_view)
        // map stays null until here, which is why every use of it elsewhere goes through a safe
        // call.
        map = mapView.map


        // onMapReady runs 500 ms after the view is created, unless the map has been removed by
        // then. Values passed earlier through setAddressList, setCurrentLocation and setOrder are
        // already in place by then.
        mapView.postDelayed({ if (isAdded) onMapReady() }, 500)


        // Index 1 of this array is accent_bg; if it does not resolve, textColorBlack is used.
        // recycle runs in finally, even if the color lookup throws.
        val typedArray = requireActivity().obtainStyledAttributes(
            intArrayOf(
                R.attr.content_bg,
                R.attr.accent_bg
            )
        )
        try {
            accentColor = ResourcesCompat.getColor(requireActivity().resources, typedArray.getResourceId(1, R.color.textColorBlack), requireActivity().theme)
        } finally {
            typedArray.recycle()
        }

        return root
    }


    private fun onMapReady() {
        // The user-location layer needs the map window and is only built with fine location
        // granted at this moment.
        if (ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val mapView = root.findViewById<MapView>(R.id.map_view)
            userLocationLayer = MapKitFactory.getInstance().createUserLocationLayer(mapView.mapWindow)
            userLocationLayer?.run {
                setObjectListener(this@FragmentYMap)
                // Created hidden; setShowCurrentLocation makes it visible.
                setVisible(false)
            }

        }

        map?.run {
            // Rotation stays off so azimuth is 0 for the car and pin bearings; lite mode is turned
            // on for this map.
            setRotateGesturesEnabled(false)
            setLiteModeEnabled(true)
            addCameraListener(this@FragmentYMap)
        }

        // All placemarks and the route go into this child collection, so clearing it leaves the
        // base map intact.
        mapObjects = map?.mapObjects?.addCollection()

        callBack?.onMapChangedState(STATE_START)

        // Without a pushed location, the camera starts at the first tenant city, falling back to
        // fixed coordinates when there is no city or it has no lat or lon.
        if (currentlocation == null) {
            city = tenantDao.getFirstCity()
            currentlocation = if (city != null) {
                LatLng(city?.lat ?: 55.7525246, city?.lon ?: 37.6230531)
            } else {
                LatLng(55.7525246, 37.6230531)
            }
        } else {
            Timber.d("setOnCameraIdleListener2 city $city}")
            Timber.d("setOnCameraIdleListener2 address list: $addressList")
            // With a known location and addresses, the city under that location is looked up; on a
            // match the first address takes the location as its coordinates, in string form, the
            // profile and its stored row get the city id, and the host is told the polygon.
            if (addressList.isNotEmpty() && detectCity != null) {
                city = detectCity?.getCity(
                    currentlocation?.latitude ?: 0.0,
                    currentlocation?.longitude ?: 0.0
                )
                if (city != null) {
                    addressList[0].lat = currentlocation?.latitude?.toString() ?: "0.0"
                    addressList[0].lon = currentlocation?.longitude?.toString() ?: "0.0"
                    profile?.let {
                        it.cityId = city?.cityId!!
                        profileDao.setProfileCityId(it.id, city?.cityId!!)
                    }
                    callBack?.onPolygonDetect(city)
                }
            }
        }




        // In inactive state, the camera jumps to the location with no animation and reverse armed,
        // so the host gets an address for it.
        if (!isActiveState) {
            currentlocation?.let {
                showCurrentLocation(
                    it,
                    withReverse = true,
                    withAnimation = false,
                    withOffset = true
                )
            }
        }


        // An unsaved order that already has a pickup and a destination is drawn right away,
        // without the ripple.
        if (order.status == "temp" && addressList.size > 1) onUpdatePoints(false)
    }

    override fun onCameraPositionChanged(
        map: Map,
        cameraPosition: CameraPosition,
        cameraUpdateSource: CameraUpdateReason,
        moveFinished: Boolean
    ) {
        // Intermediate frames also arrive here with moveFinished false, so onCameraIdle sees each
        // step of a move.
        onCameraIdle(cameraUpdateSource, moveFinished)
    }

    private fun onCameraIdle(
        cameraUpdateReason: CameraUpdateReason,
        isFinished: Boolean
    ) {
        // Example: a drag starts with GESTURES, flag false, so motion 0 is sent and the flag
        // becomes true; later frames are skipped until moveFinished, which sends 1. Any finished
        // move also stops fitting to addresses.
        if ((cameraUpdateReason == CameraUpdateReason.GESTURES && !isCameraMovesNow) || isFinished) {
            callBack?.onMotionAction(if ( isFinished) 1 else 0)
            centerCameraByAddresses = false
        }

        isCameraMovesNow = !isFinished

        // Holds exactly when this update finished the move, since the flag was just set to
        // !isFinished.
        if (isFinished && !isCameraMovesNow) {
            // A finished user drag stops following the car; with zero or one address it re-arms
            // the reverse lookup so the new pin spot gets an address.
            if (cameraUpdateReason == CameraUpdateReason.GESTURES) {
                centerCameraByCar = false
                if (addressList.size <= 1) isMovedWithReverse = true
            }

            if (isMovedWithReverse) {


                callBack?.onMapChangedState(STATE_IDLE)
                val cameraPosition = map?.cameraPosition
                // The camera target is the pin position: its city is looked up and the host is
                // asked to reverse geocode it.
                cameraPosition?.target?.run {
                    city = detectCity?.getCity(latitude, longitude)
                    callBack?.onReverseRequest(LatLng(latitude, longitude))
                }


                // With just a pickup, the city id is saved to the profile; when the target is
                // outside every city, the tariff list is deleted instead.
                if (addressList.size == 1) {
                    if (city != null) {
                        profile?.let {
                            it.cityId = city?.cityId!!
                            profileDao.setProfileCityId(it.id, city?.cityId!!)
                        }
                    } else tenantDao.deleteTariffList()
                }

                // city may be null here, which tells the host the target is outside all city
                // polygons.
                callBack?.onPolygonDetect(city)

                // Disarmed so later finished moves do not repeat the lookup until something
                // re-arms it.
                isMovedWithReverse = false
            }
        }
    }

    /**
     * Returns the camera target as the marker position, or (0, 0) while there is no map or camera
     * position.
     */
    override fun getMarkerCoords(): LatLng {
        Timber.d("$TAG getMarkerCoords")
        map?.cameraPosition?.run { return LatLng(target.latitude, target.longitude) }
        return LatLng(0.0, 0.0)
    }

    /**
     * Updates the assigned car's mark; a null car only sets carBusy to null and leaves an existing
     * mark where it is.
     */
    override fun onCarBusyEvent(car: Car?) {
        carBusy = car
        Timber.d("$TAG onCarBusyEvent: $carBusy, type: ${order.orderType}, centerCameraByCar: ${centerCameraByCar}, carBusyMark: $carBusyMark")
        if (carBusy != null) {
            val targetPoint = Point(carBusy!!.lat, carBusy!!.lon)

            //set marker
            if (carBusyMark == null) {
                // The first mark starts camera following, until the user drags.
                centerCameraByCar = true

                carBusyMark = mapObjects?.addPlacemark(targetPoint)
            }


            // Icon, geometry and bearing are set on every event, so a moving car slides and turns;
            // anchor 0.5, 0.5 rotates it around its center.
            val iconStyle = IconStyle()
            iconStyle.anchor = PointF(0.5f, 0.5f)
            iconStyle.rotationType = RotationType.ROTATE
            carBusyMark?.let {
                it.setIcon(getCarIcon(), iconStyle)
                it.geometry = targetPoint
                it.direction = carBusy!!.bearing
            }


            // While following, every position update moves the camera onto the car.
            if (centerCameraByCar) moveCameraToAssignedCar()
        }
    }


    private fun getCarIcon(): ImageProvider {
        // Shop orders use the courier pin and others the car icon; getDrawable is forced non-null.
        val icon = if (order.orderType == "SHOP") {
            ImageProvider.fromBitmap(
                PointUtils.drawableToBitmap(
                    ContextCompat.getDrawable(requireActivity(), R.drawable.pin_courier)!!
                )
            )
        } else {
            ImageProvider.fromBitmap(
                PointUtils.drawableToBitmap(
                    ContextCompat.getDrawable(requireActivity(), R.drawable.car)!!
                )
            )
        }
        return icon
    }

    private fun moveCameraToAssignedCar() {
        Timber.d("$TAG moveCameraToAssignedCar")

        // Nothing happens without a mark; otherwise the camera centers on it at zoom 17 with
        // azimuth and tilt 0 over one second.
        carBusyMark?.let {
            isCameraMovesNow = true
            map?.move(
                CameraPosition(it.geometry, 17f, 0f, 0f), Animation(
                    Animation.Type.SMOOTH,
                    1f
                ), Map.CameraCallback { isCameraMovesNow = false }
            )

        }


    }

    override fun onUpdateTenantCity() {
        // Call after the tenant city list changes so polygon detection uses the new cities.
        Timber.d("$TAG onUpdateTenantCity")
        val list = tenantDao.getCityList()
        detectCity = DetectCity(list ?: emptyList())
    }

    override fun moveToAddress(
        address: Address,
        withReverse: Boolean,
        withAnimation: Boolean,
        withOffset: Boolean
    ) {
        Timber.d("$TAG moveToAddress")
        // Empty addresses are ignored; an exception thrown while reading the location or moving
        // the camera is printed and dropped.
        if (!address.isAddressEmpty) {
            try {
                moveCameraToPoint(address.location, withReverse, withAnimation, withOffset)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun showFreeCars(carList: List<Car>) {
        Timber.d("$TAG showFreeCars size: '${carList.size}'")

        // Kept so showCarsDuration can redraw the cars after it replaces the collection. The cars
        // drawn before are removed first.
        freeCarList = carList.toMutableList()
        clearFreeCarMarkers()

        // Each car becomes a placemark centered on its point and rotated by its bearing;
        // placemarks are added only while mapObjects exists.
        carList.forEach { car ->
            mapObjects?.let {
                val placemark = it.addPlacemark(Point(car.lat, car.lon))
                placemark?.let { place ->
                    val iconStyle = IconStyle()
                    iconStyle.anchor = PointF(0.5f, 0.5f)
                    iconStyle.rotationType = RotationType.ROTATE
                    place.setIcon(getCarIcon(), iconStyle)
                    place.direction = car.bearing
                    carsObjectList.add(place)
                }
            }
        }
    }

    override fun showCarsDuration(durationList: List<Int>) {
        Timber.d("$TAG showCarsDuration size: '${durationList.size}'")

        // Durations are seconds sorted ascending, so index 0 is the nearest car. Example: [150,
        // 40] gives 40 s, toMinutes gives 0, and dur is raised to 1; 150 s would give 2.
        val sortedDurations = durationList.sortedBy { it }
        // With a car assigned, the collection is kept and only the destination stops below are
        // added.
        if (order.status != "car_assigned") {
            // Clearing and replacing the whole collection drops every placemark and the route in
            // it, so the free cars are redrawn into the new one next.
            mapObjects?.clear()

            map?.mapObjects?.remove(mapObjects!!)
            mapObjects = map?.mapObjects?.addCollection()
            showFreeCars(freeCarList)

            val iconStyle = IconStyle()
            iconStyle.anchor = PointF(0.5f, 1f)

            when {
                sortedDurations.isNotEmpty() -> {
                    nearestDuration = TimeUnit.SECONDS.toMinutes(
                        sortedDurations[0].toLong()
                    ).toInt()

                    val dur = if (nearestDuration < 1) 1 else nearestDuration

                    // With only a pickup, the minutes go to the host instead of a label on the
                    // map.
                    if (addressList.size == 1) {
                        callBack?.onReceiveDurations(dur)
                    } else {
                        // The pickup placemark shows the minutes on a pointer, or the restaurant
                        // pin for shop orders, anchored at its bottom center.
                        val icon = if (order.orderType == "SHOP") {
                            ImageProvider.fromBitmap(
                                PointUtils.drawableToBitmap(
                                    ContextCompat.getDrawable(
                                        requireActivity(),
                                        R.drawable.pin_restaurant
                                    )!!
                                )
                            )
                        } else {
                            ImageProvider.fromBitmap(
                                PointUtils.drawTextToBitmap(
                                    requireActivity(),
                                    R.drawable.pointer_empty,
                                    dur.toString(),
                                    true
                                )
                            )
                        }

                        mapObjects?.let {
                            val placemark = it.addPlacemark(toPoint(addressList[0]))
                            placemark?.let { place ->
                                place.setIcon(icon, iconStyle)
                                addressObjectList.add(place)


                            }
                        }
                    }
                }
                else -> {
                    // No durations: nearestDuration is reset and the pickup gets a plain pointer,
                    // with no minutes.
                    nearestDuration = 0
                    if (addressList.size > 1) {
                        mapObjects?.let {
                            val placemark = it.addPlacemark(toPoint(addressList[0]))
                            placemark?.let { place ->

                                val icon = if (order.orderType == "SHOP") {
                                    ImageProvider.fromBitmap(
                                        PointUtils.drawableToBitmap(
                                            ContextCompat.getDrawable(
                                                requireActivity(),
                                                R.drawable.pin_restaurant
                                            )!!
                                        )
                                    )
                                } else {
                                    ImageProvider.fromBitmap(
                                        PointUtils.drawableToBitmap(
                                            ContextCompat.getDrawable(
                                                requireActivity(),
                                                R.drawable.pointer
                                            )!!
                                        )
                                    )
                                }

                                place.setIcon(icon, iconStyle)
                                addressObjectList.add(place)
                            }
                        }
                    } else {
                        // With only a pickup and no durations, no placemark is drawn and the host
                        // is sent this marker state instead.
                        callBack?.setMarkerState(Pair(true, Pair(true, "A")))
                    }
                }
            }
        }

        // Runs for every status. Each address after the first is a stop numbered by its index, 1,
        // 2 and so on, drawn with the default icon style.
        addressList.forEachIndexed { index, address ->
            if (index != 0) {
                // destination
                mapObjects?.let {
                    val placemark = it.addPlacemark(toPoint(address))
                    placemark?.let { place ->
                        val icon = if (order.orderType == "SHOP") {
                            ImageProvider.fromBitmap(
                                PointUtils.drawableToBitmap(
                                    ContextCompat.getDrawable(
                                        requireActivity(),
                                        R.drawable.pin_destination
                                    )!!
                                )
                            )
                        } else {
                            ImageProvider.fromBitmap(
                                PointUtils.drawTextToBitmap(
                                    requireContext(),
                                    R.drawable.point_stop,
                                    index.toString(),
                                    false
                                )
                            )
                        }

                        place.setIcon(icon)
                        addressObjectList.add(place)
                    }
                }
            }
        }
    }

    /**
     * Stores the location and moves the camera to zoom 17 with azimuth and tilt 0, smooth over 0.7
     * s or linear with duration 0; either way onMapAnimationReady runs when the move ends.
     */
    override fun showCurrentLocation(
        coord: LatLng,
        withReverse: Boolean,
        withAnimation: Boolean,
        withOffset: Boolean
    ) {
        currentlocation = coord

        Timber.d("$TAG showCurrentLocation: $coord, centerCameraByCar: $centerCameraByCar, $centerCameraByAddresses, withReverse: $withReverse, withOffset: $withOffset")

        if (withReverse) isMovedWithReverse = true

        // Not following the car means the next onUpdatePoints fits the camera to the addresses
        // again.
        if (!centerCameraByCar) centerCameraByAddresses = true

        isCameraMovesNow = true

        when {
            withAnimation -> {
                map?.move(CameraPosition(Point(coord.latitude, coord.longitude), 17f, 0f, 0f),
                    Animation(Animation.Type.SMOOTH, 0.7f),
                    Map.CameraCallback { onMapAnimationReady(coord, withReverse, withOffset) })
            }
            else -> {

                map?.move(
                    CameraPosition(Point(coord.latitude, coord.longitude), 17f, 0f, 0f),
                    Animation(Animation.Type.LINEAR, 0f),
                    Map.CameraCallback { onMapAnimationReady(coord, withReverse, withOffset) })
            }
        }

    }

    /**
     * Whether the reverse request is sent depends on isMovedWithReverse when the move ends, then
     * the moving flag is cleared.
     */
    private fun onMapAnimationReady(lng: LatLng, isReverse: Boolean, withOffset: Boolean) {
        if (isMovedWithReverse) {
            callBack?.onReverseRequest(lng)
        }

        isCameraMovesNow = false
    }

    /**
     * A null or empty list returns early and leaves the current route reference as it is.
     */
    override fun showRoute(coordinates: List<LatLng>?) {
        Timber.d("$TAG showRoute: ${coordinates?.size}")
        if (coordinates.isNullOrEmpty()) return

        // A route is drawn only between at least two addresses; with one or none the reference is
        // cleared.
        if (addressList.size > 1) {
            mapObjects?.let {
                val polylineBuilder = PolylineBuilder()
                coordinates.forEach { latLng -> polylineBuilder.append(Point(latLng.latitude, latLng.longitude)) }
                val polyline =
                    polylineBuilder.build()
                if (polyline != null) {
                    routeObject = it.addPolyline(polyline)
                    // The polyline is stroked in the theme accent color from onCreateView.
                    routeObject!!.strokeColor = accentColor
                }

            }
        } else clearRoute()
    }


    override fun onUpdatePoints(withRipple: Boolean) {
        Timber.d("$TAG onUpdatePoints, addressList: ${addressList.size}: ${addressList[0]}, status: ${order.status}")

        // Old address marks, the route reference and the ripple go first; then the whole
        // collection is cleared and replaced, which also removes car marks, and the busy car is
        // redrawn at the end.
        clearPointsMarkers()
        clearRoute()
        stopRippleAnimation()

        mapObjects?.let {
            it.clear()
            map?.mapObjects?.remove(it)

        }

        mapObjects = map?.mapObjects?.addCollection()

        // Without a map, the method stops after clearing, and mapObjects stays null.
        if (map == null) return

        // Two or more addresses are always drawn; a single one only when the order is not "temp"
        // or the map is active. Example: one address, "temp", inactive falls to the autocomplete
        // branch.
        if (addressList.size > 1 || (addressList.size >= 1 && (order.status != "temp" || isActiveState))) {
            addressList.forEachIndexed { index, address ->
                try {
                    // The pickup of a new order, or of an unsaved one in active state, takes the
                    // camera to zoom 16 with the current azimuth and tilt kept.
                    if (index == 0 && (order.status == "new" || (order.status == "temp" && isActiveState))) {
                        isCameraMovesNow = true
                        map?.move(
                            CameraPosition(
                                toPoint(address),
                                16f,
                                map?.cameraPosition?.azimuth ?: 0f,
                                map?.cameraPosition?.tilt ?: 0f
                            ),
                            Animation(Animation.Type.SMOOTH, 1f),
                            Map.CameraCallback {
                                isCameraMovesNow = false
                            })


                    }

                    // A null placemark, when there is no collection, skips the icon and the list.
                    val placemark = mapObjects?.addPlacemark(toPoint(address))


                    val iconStyle = IconStyle()
                    iconStyle.anchor = PointF(0.5f, 1f)

                    when {
                        (index == 0 && (nearestDuration > 0 && order.status == "temp")) or (index == 0 && order.status == "car_assigned") -> {
                            val dur = if (nearestDuration < 1) 1 else nearestDuration

                            val icon = if (order.orderType == "SHOP") {
                                ImageProvider.fromBitmap(
                                    PointUtils.drawableToBitmap(
                                        ContextCompat.getDrawable(
                                            requireActivity(),
                                            R.drawable.pin_restaurant
                                        )!!
                                    )
                                )
                            } else {
                                ImageProvider.fromBitmap(
                                    PointUtils.drawTextToBitmap(
                                        requireActivity(),
                                        R.drawable.pointer_empty,
                                        dur.toString(),
                                        true
                                    )
                                )
                            }
                            placemark?.setIcon(
                                icon,
                                iconStyle
                            )
                        }

                        // A pickup without minutes gets the plain pointer, or the restaurant pin
                        // for shop orders.
                        index == 0 -> {
                            val icon = if (order.orderType == "SHOP") {
                                ImageProvider.fromBitmap(
                                    PointUtils.drawableToBitmap(
                                        ContextCompat.getDrawable(
                                            requireActivity(),
                                            R.drawable.pin_restaurant
                                        )!!
                                    )
                                )
                            } else {
                                ImageProvider.fromBitmap(
                                    PointUtils.drawableToBitmap(
                                        ContextCompat.getDrawable(
                                            requireActivity(),
                                            R.drawable.pointer
                                        )!!
                                    )
                                )
                            }

                            placemark?.setIcon(icon, iconStyle)
                        }

                        else -> {
                            // Stops use the destination pin for shop orders and otherwise a stop
                            // badge with the index as text.
                            val icon = if (order.orderType == "SHOP") {
                                ImageProvider.fromBitmap(
                                    PointUtils.drawableToBitmap(
                                        ContextCompat.getDrawable(
                                            requireActivity(),
                                            R.drawable.pin_destination
                                        )!!
                                    )
                                )
                            } else {
                                ImageProvider.fromBitmap(
                                    PointUtils.drawTextToBitmap(
                                        requireContext(),
                                        R.drawable.point_stop,
                                        index.toString(),
                                        false
                                    )
                                )
                            }
                            placemark?.setIcon(icon, iconStyle)
                        }
                    }

                    placemark?.let {
                        addressObjectList.add(it)
                    }

                    // The ripple is drawn only on the pickup of a new order, and only when asked
                    // for.
                    if (index == 0 && order.status == "new" && withRipple) showRipples(address.location)

                } catch (ex: NumberFormatException) {
                    // A badly formed coordinate skips only this address; the others are still
                    // drawn.
                    ex.printStackTrace()
                }
            }
        } else if (addressList.size == 1 && order.status == "temp" && addressList[0].useType == "AUTOCOMPLETE") {
            // A single autocompleted address of an unsaved order only moves the camera to it at
            // zoom 17; no placemark is added here.
            val targetPoint = toPoint(addressList[0])
            isCameraMovesNow = true
            map?.move(CameraPosition(targetPoint, 17f, 0f, 0f),
                Animation(
                    Animation.Type.SMOOTH,
                    1f
                ), Map.CameraCallback { isCameraMovesNow = false }
            )
        }


        // Reads as (more than one address and "temp") or centerCameraByAddresses, so fitting also
        // happens for any status while that flag is set.
        if (addressList.size > 1 && order.status == "temp" || centerCameraByAddresses) animateCameraByAddressList()


        // The busy car's old mark went with the old collection, so it is dropped and a new one is
        // built with the centered, rotating car icon.
        carBusy?.let {
            clearBusyCarMarker()
            if (carBusyMark == null) {
                carBusyMark = mapObjects?.addPlacemark(toPoint(it))
            }
            carBusyMark?.let { busyMark ->
                busyMark.geometry = toPoint(it)
                busyMark.setIcon(getCarIcon(), IconStyle().apply {
                    anchor = PointF(0.5f, 0.5f)
                    rotationType = RotationType.ROTATE
                })
                busyMark.direction = it.bearing
            }
        }
    }

    /**
     * Builds one bounding box from every address point, joined with the route geometry if there is
     * one, and moves the camera to fit it. With no addresses and no route, bounds stays null and
     * the camera does not move.
     */
    override fun animateCameraByAddressList() {
        Timber.d("$TAG animateCameraByAddressList")
        var bounds: BoundingBox? = null
        addressList.forEach { address ->
            val boundingBox = BoundingBoxHelper.getBounds(toPoint(address))
            bounds = if (bounds != null) BoundingBoxHelper.getBounds(bounds!!, boundingBox)
            else BoundingBoxHelper.getBounds(boundingBox)
        }

        routeObject?.let {
            bounds = BoundingBoxHelper.getBounds(bounds, BoundingBoxHelper.getBounds(it.geometry))
        }

        bounds?.let { bound ->
            map?.run {
                // The map computes the fitting position; zooming out by 0.5 keeps markers off the
                // edges, so 14.2 becomes 13.7 with target, azimuth and tilt kept.
                val cameraPosition = cameraPosition(bound)
                cameraPosition?.let {
                    val zoomedOutPosition = CameraPosition(
                        cameraPosition.target,
                        cameraPosition.zoom - 0.5f,
                        cameraPosition.azimuth,
                        cameraPosition.tilt
                    )

                    isCameraMovesNow = true
                    move(zoomedOutPosition, Animation(Animation.Type.SMOOTH, 1f),
                        Map.CameraCallback {
                            isCameraMovesNow = false
                        })
                }
            }
        }
    }

    /**
     * Draws a 200 by 200 oval in the accent color into a bitmap and shows it through a
     * ViewProvider placemark that starts at scale 0.001 at the point.
     */
    private fun showRipples(latLng: LatLng) {
        Timber.d("$TAG showRipples: $latLng")
        val drawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setSize(200, 200)
            setColor(accentColor)
            setStroke(0, 0)
        }

        val bitmap: Bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth, drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)


        val imageView = object : AppCompatImageView(requireActivity()) {}

        imageView.layoutParams = ViewGroup.LayoutParams(1, 1)
        imageView.setImageBitmap(bitmap)
        val viewProvider = ViewProvider(imageView, false)

        val iconStyle = IconStyle().apply {
            scale = 0.001f
        }

        mapObjects?.let {

            val placemark = it.addPlacemark(Point(latLng.latitude, latLng.longitude), viewProvider, iconStyle)

            val propertyRadius = PropertyValuesHolder.ofFloat("radius", 0.001f, 2.5f)
            val propertyTransparency = PropertyValuesHolder.ofInt("transparency", 200, 20)
            // Only one ripple runs at a time; the previous animator is cancelled before a new one
            // starts.
            valueAnimator?.cancel()
            try {
                // Loops every 5.5 s: radius grows from 0.001 to 2.5 while alpha falls from 200 to
                // 20; each frame sets the alpha, snapshots the view and sets the scale to twice
                // the radius, up to 5.
                valueAnimator = ValueAnimator().apply {
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    setValues(propertyRadius, propertyTransparency)
                    duration = 5500L
                    setEvaluator(FloatEvaluator())
                    interpolator = AccelerateDecelerateInterpolator()
                    addUpdateListener { animator ->
                        val radius = animator.getAnimatedValue("radius") as Float
                        val transparency = animator.getAnimatedValue("transparency") as Int
                        imageView.drawable.setAlpha(transparency)
                        viewProvider.snapshot()
                        try {
                            placemark.setView(viewProvider, IconStyle().apply {
                                scale = radius * 2
                            })
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }
                    }
                    start()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }

    }

    private fun getBoundingBox(points: List<Point>): BoundingBox {
        var minLat = points[0].latitude
        var maxLat = points[0].latitude
        var minLon = points[0].longitude
        var maxLon = points[0].longitude

        for (p in points) {
            minLat = minLat.coerceAtMost(p.latitude)
            maxLat = maxLat.coerceAtLeast(p.latitude)
            minLon = minLon.coerceAtMost(p.longitude)
            maxLon = maxLon.coerceAtLeast(p.longitude)
        }

        return BoundingBox(
            Point(minLat, minLon), Point(maxLat, maxLon)
        )
    }

    /**
     * Zoom 17 with azimuth and tilt reset, over one second or at once. withReverse arms the
     * reverse lookup of the point when the move finishes.
     */
    override fun moveCameraToPoint(
        latLng: LatLng,
        withReverse: Boolean,
        withAnimation: Boolean,
        withOffset: Boolean
    ) {
        Timber.d("$TAG moveCameraToPoint")
        if (withReverse) isMovedWithReverse = true
        isCameraMovesNow = true
        map?.move(CameraPosition(Point(latLng.latitude, latLng.longitude), 17f, 0f, 0f),
            Animation(Animation.Type.SMOOTH, if (withAnimation) 1f else 0f), Map.CameraCallback { isCameraMovesNow = false })
    }

    /**
     * The mark is removed only while it is still valid, that is, still in the current collection;
     * the reference is nulled either way so the next draw creates a new one. A RuntimeException
     * from remove is logged.
     */
    private fun clearBusyCarMarker() {
        Timber.d("$TAG clearBusyCarMarker")
        try {
            carBusyMark?.let {
                Timber.d("$TAG clearingBusyCarMarker.., valid: ${it.isValid}")
                if (it.isValid) mapObjects?.remove(it)
                carBusyMark = null
            }
        } catch (ex: RuntimeException) {
            Timber.e("$TAG failed to remove carBusyMark")
        }
    }

    /**
     * Removes the free-car marks from the current collection and empties the list, so showFreeCars
     * starts from nothing.
     */
    private fun clearFreeCarMarkers() {
        Timber.d("$TAG clearingFreeCarMarkers...")

        // Cars of a collection that showCarsDuration replaced are gone already.
        carsObjectList.forEach { if (it.isValid) mapObjects?.remove(it) }
        carsObjectList.clear()
    }

    /**
     * Each mark still valid is removed on its own, so one failed removal does not stop the rest;
     * the list is emptied afterwards.
     */
    override fun clearPointsMarkers() {
        Timber.d("$TAG clearingPointsMarkers...")

        addressObjectList.forEach {
            try {
                if (it.isValid) mapObjects?.remove(it)
            } catch (ex: RuntimeException) {
                Timber.e("$TAG failed to remove addressPoint")
            }
        }

        addressObjectList.clear()
    }

    /**
     * Only drops the reference, which keeps animateCameraByAddressList from using the route; the
     * polyline object leaves the map when its collection is cleared.
     */
    private fun clearRoute() {
        Timber.d("$TAG clearRoute")

        routeObject = null
    }

    /**
     * Exceptions from cancel are printed and dropped.
     */
    private fun stopRippleAnimation() {
        Timber.d("$TAG stoppingRippleAnimation..")
        try {
            valueAnimator?.cancel()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    override fun setGesturesEnabled(enabled: Boolean) {
        // Rotation stays off, as onMapReady set it.
        map?.run {
            setScrollGesturesEnabled(enabled)
            setZoomGesturesEnabled(enabled)
        }
    }

    override fun setShowCurrentLocation(show: Boolean) {
        userLocationLayer?.setVisible(show)
    }

    /**
     * toMutableList makes a new list, so later changes to the caller's list do not reach this one;
     * the Address objects themselves are shared, and onMapReady may write to the first.
     */
    override fun setAddressList(addressList: List<Address>) {
        this.addressList = addressList.toMutableList()
    }

    override fun setOrder(order: Order) {
        this.order = order
    }

    override fun setProfile(profile: Profile) {
        this.profile = profile
    }

    /**
     * Minutes, read by onUpdatePoints for the pickup label.
     */
    override fun setCarTime(time: Int) {
        this.nearestDuration = time
    }

    override fun setCurrentLocation(currentLocation: LatLng) {
        this.currentlocation = currentLocation
    }

    override fun setOffset(offset: Int) {
        this.mapOffset = offset
    }


    /**
     * MapKit and the MapView both need onStart and onStop paired with the fragment's; the map
     * language follows the device locale on every start.
     */
    override fun onStart() {
        super.onStart()
        MapKitFactory.getInstance().onStart()
        root.findViewById<MapView>(R.id.map_view)?.onStart()
        val locale: Locale = Locale.getDefault()
        I18nManagerFactory.setLocale(locale.language);
    }

    override fun onStop() {
        super.onStop()
        MapKitFactory.getInstance().onStop()
        root.findViewById<MapView>(R.id.map_view)?.onStop()
    }

    /**
     * Clears the placemarks, stops the ripple and detaches the camera listener before the view
     * goes; map and root still hold references afterwards.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapObjects?.clear()
        valueAnimator?.cancel()
        map?.removeCameraListener(this)
    }


    /**
     * The location layer is used only for visibility, so its object events need no handling.
     */
    override fun onObjectAdded(view: UserLocationView) {
    }
    override fun onObjectRemoved(view: UserLocationView) {
    }
    override fun onObjectUpdated(view: UserLocationView, event: ObjectEvent) {
    }
}

/**
 * Address coordinates are strings; null or unparsable values become 0.0, so "abc" for lat gives
 * latitude 0.0.
 */
private fun toPoint(address: Address): Point {
    val latitude = address.lat?.toDoubleOrNull()?:0.0
    val longitude = address.lon?.toDoubleOrNull()?:0.0
    return Point(latitude, longitude)
}

/**
 * Car coordinates are already doubles and pass straight through.
 */
private fun toPoint(car: Car): Point {
    return Point(car.lat, car.lon)
}
