package com.cytetec.pro.ui.map

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.data.storage.dao.ProfileDao
import com.cytetec.pro.ui.base.LocalizationActivity
import com.cytetec.pro.ui.other.maps.MapFactory
import com.cytetec.pro.ui.other.maps.yandex.FragmentYMap
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject

/**
 * Picks an order point on the map: the point under the centre pin, named by a reverse look-up,
 * goes back as "selected_address" with the order id and point index it was asked for. The map
 * opens at that point when it has a place already.
 */
class MapActivity : LocalizationActivity(R.layout.activity_map), MapFactory.MapFragmentCallback {
    private val orderRepository: OrderRepository by inject()
    private val profileDao: ProfileDao by inject()
    private var selected: Address? = null
    private var cityName: String = ""
    private var request: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Always a fresh map: a restored FragmentYMap would have lost its callback to this screen.
        val map = MapFactory.getFragmentMap((profileDao.getProfile() ?: Profile()).map, this, 0, false)
        orderRepository.getAddresses(intent.getStringExtra("point_order_id") ?: "")
            ?.getOrNull(intent.getIntExtra("point_num_key", 0))?.takeIf { !it.isAddressEmpty }
            ?.let { map.setCurrentLocation(it.location) }
        supportFragmentManager.beginTransaction().replace(R.id.map_container, map as Fragment).commit()
        findViewById<Button>(R.id.btn_select).setOnClickListener {
            selected?.let {
                setResult(RESULT_OK, Intent().putExtra("selected_address", it))
                finish()
            }
        }
    }

    override fun onDestroy() {
        request?.dispose()
        super.onDestroy()
    }

    override fun onMapChangedState(state: Int) {
        // A finished move is about to ask for its address; the old one no longer applies.
        if (state == FragmentYMap.STATE_IDLE) showPoint(null)
    }

    override fun onMotionAction(action: Int) {
        if (action == 0) showPoint(null)
    }

    override fun onPolygonDetect(city: City?) {
        cityName = city?.cityName ?: ""
        selected?.let { showPoint(it) }
    }

    override fun onReverseRequest(latLng: LatLng) {
        request?.dispose()
        // The bare point is kept until the look-up names it, so a failed look-up still leaves a
        // point to pick.
        showPoint(point(Address(latLng)))
        orderRepository.requestReverse(latLng.latitude, latLng.longitude, object : RequestCallbackListener<Address> {
            override fun onPreExecute(disposable: Disposable) {
                request = disposable
            }

            override fun onSuccess(result: Address) {
                showPoint(point(result))
            }

            override fun onError(throwable: Throwable) {
                selected?.let { it.label = "${it.lat}, ${it.lon}"; showPoint(it) }
            }

            override fun onPostExecute() {
                request = null
            }
        })
    }

    // This screen shows no cars, so FragmentYMap never reports car durations or a pickup marker.
    override fun onReceiveDurations(min: Int) = Unit

    override fun setMarkerState(pair: Pair<Boolean, Pair<Boolean, String>>) = Unit

    private fun point(address: Address) = address.apply {
        orderId = intent.getStringExtra("point_order_id") ?: ""
        position = intent.getIntExtra("point_num_key", 0)
    }

    private fun showPoint(address: Address?) {
        selected = address
        findViewById<TextView>(R.id.tv_address).text =
            listOf(address?.label ?: "", cityName).filter { it.isNotEmpty() }.joinToString("\n")
        findViewById<Button>(R.id.btn_select).isEnabled = address != null
    }
}
