package com.cytetec.pro.ui.tracking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.cytetec.pro.R
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.ui.dialog.call.CallDialog
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.ui.main.taxi.MainTaxiActivity
import com.cytetec.pro.ui.other.maps.MapContoller
import com.cytetec.pro.ui.other.maps.MapFactory
import com.cytetec.pro.ui.other.maps.yandex.FragmentYMap
import com.cytetec.pro.ui.tracking.trip.TrackingTripFragment
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.setVisibility
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.koin.android.ext.android.inject

/**
 * Follows a placed order: the map behind, the trip screen in a bottom sheet, and the call and
 * cancel buttons, which act through the trip screen (TrackingInterface).
 */
class TrackingActivity : MvpLocalizedCompatActivity(), MapFactory.MapFragmentCallback {

    private val profileRepository: ProfileRepository by inject()
    private val tenantRepository: TenantRepository by inject()

    private val location = MutableLiveData<LatLng>()
    private lateinit var bottomSheet: BottomSheetBehavior<View>
    private var callDialog: CallDialog? = null

    private val trip: TrackingInterface?
        get() = supportFragmentManager.findFragmentById(R.id.trip_container) as? TrackingInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tracking)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.order_number, intent.getStringExtra("number") ?: "")
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("arg_allow_back_action", true))
        bottomSheet = BottomSheetBehavior.from(findViewById(R.id.bottom_sheet))
        findViewById<View>(R.id.btn_call).setOnClickListener { openCallDialog() }
        findViewById<View>(R.id.btn_cancel).setOnClickListener { trip?.onCancelSelected() }
        if (savedInstanceState == null) {
            val map = MapFactory.getFragmentMap(profileRepository.getProfile().map, this, 0, false)
            val tripFragment = TrackingTripFragment().apply {
                arguments = Bundle().apply {
                    putString("id", intent.getStringExtra("id"))
                    putString("number", intent.getStringExtra("number"))
                }
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.map, map as Fragment)
                .replace(R.id.trip_container, tripFragment)
                .commit()
        }
    }

    override fun onStart() {
        super.onStart()
        updateLocation()
    }

    fun getMapContoller(): MapContoller? = supportFragmentManager.findFragmentById(R.id.map) as? MapContoller

    fun getCurrentLocation(): LiveData<LatLng> = location

    /**
     * The last fix the device knows; the trip screen shows the user's own position on the map.
     */
    @SuppressLint("MissingPermission")
    private fun updateLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val manager = getSystemService(LocationManager::class.java) ?: return
        val fix = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
            .firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        fix?.let { location.value = LatLng(it.latitude, it.longitude) }
    }

    fun setStatus(statusId: String) {
        supportActionBar?.subtitle = when (statusId) {
            "1" -> getString(if (intent.getStringExtra("type") == "SHOP") R.string.status_new else R.string.status_new_taxi)
            "36" -> getString(R.string.status_in_transit)
            "37" -> getString(R.string.status_completed)
            "120" -> getString(R.string.status_rejected)
            else -> getString(R.string.status_unknown, statusId)
        }
    }

    /**
     * The sheet shows at least the trip screen's head, above the buttons' bar.
     */
    fun setPeekHeight(height: Int) {
        val buttons = findViewById<View>(R.id.layout_buttons)
        bottomSheet.peekHeight = height + if (buttons.visibility == View.VISIBLE) buttons.height else 0
    }

    /**
     * Calls are possible to the driver when the trip allows it, and to the dispatcher when the
     * city has a phone. Without the map the sheet takes the whole screen.
     */
    fun updateButtonState() {
        val trip = trip ?: return
        findViewById<View>(R.id.btn_call).setVisibility(trip.isAllowCalls() || officePhone() != null)
        findViewById<View>(R.id.btn_cancel).setVisibility(trip.isAllowCancel())
        val showMap = trip.isShowMap()
        val map = findViewById<View>(R.id.map)
        // The map coming into view (the trip set off) brings the sheet down to show it.
        if (showMap && map.visibility != View.VISIBLE) bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
        map.setVisibility(showMap)
        if (!showMap) bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * The buttons wait while loading; afterwards they show when the trip offers an action.
     */
    fun showScreenState(screenState: ScreenState, showButtons: Boolean) {
        findViewById<View>(R.id.layout_buttons).setVisibility(showButtons && screenState !is ScreenState.Loading)
        updateButtonState()
    }

    private fun officePhone(): String? =
        tenantRepository.getCity(profileRepository.getProfile().cityId)?.phone?.takeIf { it.isNotEmpty() }

    private fun openCallDialog() {
        if (!callDialog.isNotShowing()) return
        val types = mutableListOf<Pair<String, String>>()
        if (trip?.isAllowCalls() == true) types.add(Pair("CALL_DRIVER", ""))
        officePhone()?.let { types.add(Pair("CALL_OFFICE", it)) }
        callDialog = CallDialog(types, object : CallDialog.OnCallReceiverSelected {
            override fun onSelected(selectedType: Pair<String, String>) {
                // The driver's phone is the trip screen's; the dispatcher's came with the row.
                if (selectedType.first == "CALL_DRIVER") trip?.onCallSelected()
                else startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.second}")))
            }
        })
        callDialog?.show(supportFragmentManager)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Back is refused while the order may not be left; otherwise it leads to the main screen of
     * the order's kind when asked to, which then does not send the user back here for the order.
     */
    override fun onBackPressed() {
        if (!intent.getBooleanExtra("arg_allow_back_action", true)) return
        if (intent.getBooleanExtra("arg_is_back_to_main", false)) {
            val main = if (intent.getStringExtra("type") == "SHOP") MainProviderActivity::class.java else MainTaxiActivity::class.java
            startActivity(Intent(this, main).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("arg_checking_order_status_required", false))
        }
        super.onBackPressed()
    }

    override fun onMapChangedState(state: Int) {
        // The map is ready: it is shown or hidden as the trip asks.
        if (state == FragmentYMap.STATE_START) updateButtonState()
    }

    override fun onMotionAction(action: Int) {
        // Moving the map means the user wants to see it: the sheet steps aside.
        if (action == 0) bottomSheet.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    override fun onReceiveDurations(min: Int) {
        supportActionBar?.subtitle = "$min ${getString(R.string.unit_minute)}"
    }

    // The tracking map is passive (activeState false): it picks no address and no city and has no
    // pickup marker to switch, so these reports of the ordering map have nothing to act on here.
    override fun onPolygonDetect(city: City?) = Unit

    override fun onReverseRequest(latLng: LatLng) = Unit

    override fun setMarkerState(pair: Pair<Boolean, Pair<Boolean, String>>) = Unit
}
