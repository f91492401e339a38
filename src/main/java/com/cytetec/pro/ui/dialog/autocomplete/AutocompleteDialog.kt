/*
 * The arguments drive this dialog. setup reads the point number, the starting text and the bias
 * coordinates, draws the rows once from history, and redraws them on every text change. A tap on a
 * row calls select, which reports through the listener given to setListener and then closes. At
 * most one search request is kept in search, and it is disposed on each text change and in
 * onDestroy.
 */
package com.cytetec.pro.ui.dialog.autocomplete

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.order.OrderRepository
import com.cytetec.pro.ui.dialog.TaxiDialog
import com.google.android.gms.maps.model.LatLng
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject
import timber.log.Timber

/**
 * Address search for one point of the order. The rows are: the device position and the map
 * (when the arguments ask for them), then the back end's matches for the typed text, or the
 * client's own addresses while nothing is typed.
 */
class AutocompleteDialog : TaxiDialog() {
    private val orderRepository: OrderRepository by inject()
    private var listener: OnAddressSelectedListener? = null
    private var search: Disposable? = null

    fun setListener(listener: OnAddressSelectedListener) {
        this.listener = listener
    }

    override fun setup() {
        // Throws when the dialog was not given arguments, for example when it was not built
        // through newInstance.
        val args = requireArguments()
        val coords = args.getStringArrayList("user_coords_key")
        // Missing or unparsable coordinates fall back to 0.0 each, so ["55.7", "x"] gives
        // LatLng(55.7, 0.0).
        val location = LatLng(coords?.getOrNull(0)?.toDoubleOrNull() ?: 0.0, coords?.getOrNull(1)?.toDoubleOrNull() ?: 0.0)
        val label = args.getString("point_label_key").orEmpty()
        title(getString(R.string.search_address))
        button(R.id.btn_left, getString(R.string.button_reject)) {
            listener?.onClose()
            dismiss()
        }
        showRows(args, location, orderRepository.getHistoryAddresses())
        // input() sets the starting label before the watcher is attached. A non-empty label
        // therefore still shows history until the user edits the text.
        input(label, getString(R.string.search_address)).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // The text is trimmed, so input that is only spaces shows history instead of
                // starting a search.
                val text = s.toString().trim()
                // Only the latest text's answer matters, so an earlier search is dropped.
                search?.dispose()
                if (text.isEmpty()) {
                    showRows(args, location, orderRepository.getHistoryAddresses())
                } else {
                    // Each search is biased toward the location, and its results arrive through
                    // the callback.
                    orderRepository.searchAddress(text, location.latitude, location.longitude, object : RequestCallbackListener<List<Address>> {
                        override fun onPreExecute(disposable: Disposable) {
                            // Kept so that the next text change or onDestroy can cancel this
                            // request.
                            search = disposable
                        }

                        override fun onSuccess(result: List<Address>) {
                            // The redraw is skipped when the dialog is no longer attached.
                            if (isAdded) showRows(args, location, result)
                        }

                        override fun onError(throwable: Throwable) {
                            // Errors are only logged, and the rows keep what they showed before.
                            Timber.e(throwable)
                        }

                        override fun onPostExecute() {}
                    })
                }
            }
        })
    }

    private fun showRows(args: Bundle, location: LatLng, found: List<Address>) {
        // This number is passed unchanged to the listener as the point's position in the order.
        val index = args.getInt("point_num_key")
        rows.removeAllViews()
        if (args.getBoolean("show_current_location")) {
            addRow(getString(R.string.current_location)) {
                // The current-location row builds a new Address from the same coordinates the
                // search is biased toward.
                select(Address(location).apply {
                    useType = "CURRENT"
                    this.label = getString(R.string.current_location)
                }, index)
            }
        }
        if (args.getBoolean("show_map_selection")) {
            addRow(getString(R.string.select_on_map)) { select(Address(false, "SELECT_ON_THE_MAP", getString(R.string.select_on_map)), index) }
        }
        found.forEach { address ->
            val text = listOf(address.label, address.city).filter { it.isNotEmpty() }.joinToString(", ")
            addRow(text) {
                // This marks the origin on the Address object taken from the result list itself.
                address.useType = "AUTOCOMPLETE"
                select(address, index)
            }
        }
    }

    /**
     * The indexed call is made first for every choice, and the dialog always closes afterwards.
     */
    private fun select(address: Address, index: Int) {
        listener?.onAddressSelected(address, index)
        // The map entry is no address yet; only the indexed form starts the map screen.
        if (address.useType != "SELECT_ON_THE_MAP") listener?.onAddressSelected(address)
        dismiss()
    }

    override fun onDestroy() {
        // Cancels a search that is still running, so its answer never reaches a destroyed dialog.
        search?.dispose()
        super.onDestroy()
    }

    /**
     * Each screen handles the calls it needs, so every method has a body.
     */
    interface OnAddressSelectedListener {
        fun onAddressSelected(address: Address, index: Int) {}
        fun onAddressSelected(address: Address?) {}
        fun onSelectedOnMap(point: Point?) {}
        fun onClose() {}
    }

    companion object {
        /**
         * The bundle must carry the keys that setup and showRows read; a missing number reads as 0
         * and a missing flag as false. The listener is set afterwards with setListener.
         */
        fun newInstance(args: Bundle): AutocompleteDialog = AutocompleteDialog().apply { arguments = args }
    }
}
