/*
 * Shows one tracked trip inside TrackingActivity. A Moxy presenter, built from Koin dependencies
 * and the "id" and "number" arguments, pushes trip details, worker data, address points and route
 * lines into this fragment through TrackingTripView callbacks. Each callback fills views on the
 * inflated layout and hands map work to the activity's map controller. The cached trip and worker
 * phone drive isAllowCalls, isAllowCancel and isShowMap, which the activity reads through
 * TrackingInterface. While the fragment is started, a main-looper handler asks the presenter for
 * trip info at once and then every 5 seconds, and onStop removes that callback.
 */
package com.cytetec.pro.ui.tracking.trip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.RouteLinePoint
import com.cytetec.pro.data.model.trip.Trip
import com.cytetec.pro.data.model.trip.TripPoint
import com.cytetec.pro.data.network.response.trip.ClientInfo
import com.cytetec.pro.data.network.response.trip.TripOptionsItem
import com.cytetec.pro.data.network.response.trip.Worker
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.cytetec.pro.ui.tracking.TrackingInterface
import com.cytetec.pro.util.DateUtils
import com.cytetec.pro.util.GlideApp
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.runnable
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.hide
import com.cytetec.pro.util.ui.setVisibility
import com.cytetec.pro.util.ui.show
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import kotlin.Pair

class TrackingTripFragment : MvpAppCompatFragment(), TrackingTripView, TrackingInterface {

    /**
     * moxyPresenter ties the presenter's lifetime to Moxy rather than to this view instance. The
     * seven Koin lookups are resolved by type in constructor order. requireArguments throws if the
     * fragment has no arguments bundle, and getString(...).toString() turns a missing key into the
     * text "null" rather than a null value.
     */
    private val presenter by moxyPresenter {
        TrackingTripPresenter(
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            getKoin().get(),
            requireArguments().getString("id").toString(),
            requireArguments().getString("number").toString()
        )
    }

    /**
     * Set by showWorker and read by onCallSelected and isAllowCalls. It stays null until the first
     * showWorker call.
     */
    private var workerPhone: String? = null
    /**
     * Last trip passed to showTripInfo. While it is null, isAllowCancel and isShowMap return
     * false, and the status checks in isAllowCalls pass, so calls depend only on the phone.
     */
    private var trip: Trip? = null
    /**
     * Assigned only in initVars. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var profile: Profile

    /**
     * The handler and runnable are kept as fields so onStart and onStop can remove exactly the
     * callback that is currently posted.
     */
    private var handlerTripInfo: Handler? = null
    private var runnableTripInfo: Runnable? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tracking_trip, container, false)
    }

    /**
     * Sets the default centre label and then enters Loading, which shows the fullscreen loading
     * dialog until the presenter reports another state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.status_center).text = getString(R.string.status_in_transit)
        showScreenState(ScreenState.Loading)
    }

    /**
     * The trip is cached before anything else, so showWorker and the isAllow checks see the newest
     * status. Passenger or cargo layout is chosen by an exact match of trip.type with
     * "TYPE_PASSENGER", and every other value takes the cargo path.
     */
    override fun showTripInfo(
        trip: Trip, clientInfo: ClientInfo?, tariffName: String?,
        optionList: List<TripOptionsItem>
    ) {
        this.trip = trip
        showStatus(trip.statusId)

        val isPassenger = trip.type == "TYPE_PASSENGER"

        requireView().findViewById<ConstraintLayout>(R.id.layout_p_trip).setVisibility(isPassenger)
        requireView().findViewById<View>(R.id.divider_c_trip).setVisibility(!isPassenger)
        requireView().findViewById<TextInputLayout>(R.id.l_type).setVisibility(!isPassenger)
        // The extras field appears only for cargo trips that have at least one option.
        requireView().findViewById<TextInputLayout>(R.id.l_additive).setVisibility(!isPassenger && optionList.isNotEmpty())
        requireView().findViewById<TextInputLayout>(R.id.l_payment_cargo).setVisibility(!isPassenger)

        if (isPassenger) {
            // PASSENGER
            val timeMs = trip.departureTime * 1000

            // departureTime is in seconds, so 1700000000 becomes 1700000000000 ms. A time that
            // falls today shows as the today string plus ", " and "HH:mm". Any other day uses "dd
            // MMMM, HH:mm", such as "05 March, 14:05" in an English locale.
            val timeFormat = if (DateUtils.isToday(timeMs)) {
                SimpleDateFormat("HH:mm", Locale.getDefault())
            } else {
                SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault())
            }

            requireView().findViewById<TextInputEditText>(R.id.tv_departure).text =
                Editable.Factory.getInstance().newEditable(
                    "${if (DateUtils.isToday(timeMs)) getString(R.string.today) + ", " else ""}${
                        timeFormat.format(
                            Date(
                                timeMs
                            )
                        )
                    }")

            // Reads as the client's booked seats over the trip's seat count, such as "2/4". A null
            // clientInfo prints "null" before the slash.
            requireView().findViewById<TextInputEditText>(R.id.tv_seats).text =
                Editable.Factory.getInstance().newEditable(
                    "${clientInfo?.seats}/${trip.seatsCount}"
                )

            // Summary cost of the client's segment, followed by the symbol for the trip's currency
            // code.
            requireView().findViewById<TextInputEditText>(R.id.tv_cost).text =
                Editable.Factory.getInstance().newEditable(
                    "${clientInfo?.segment?.summaryCost} ${
                        BusinessUtils.getCurrencySymbol(
                            requireActivity(),
                            trip.currency
                        )
                    }"
                )

            requireView().findViewById<TextInputEditText>(R.id.tv_payment).text =
                Editable.Factory.getInstance().newEditable(
                    BusinessUtils.getPaymentLabel(
                        requireActivity(),
                        clientInfo?.payment!!
                    )
                )
        } else {
            // CARGO
            requireView().findViewById<TextView>(R.id.tv_car_label).text = getString(R.string.driver)
            requireView().findViewById<TextInputEditText>(R.id.tv_payment_type).setText(
                BusinessUtils.getPaymentLabel(
                    requireActivity(),
                    clientInfo?.payment!!
                )
            )
            requireView().findViewById<TextInputEditText>(R.id.tv_type).setText(tariffName)

            if (optionList.isNotEmpty()) {
                // Joins option names with ", " and no trailing separator, so A, B and C become "A,
                // B, C".
                val options = StringBuilder()
                optionList.forEachIndexed { index, item ->
                    options.append(item.name)
                    if (index < optionList.size - 1) {
                        options.append(", ")
                    }
                }
                requireView().findViewById<TextInputEditText>(R.id.tv_additive).setText(options.toString())
            }
        }

        // A null clientInfo or an empty client comment hides this field. The text itself is set
        // only when a comment exists.
        requireView().findViewById<TextInputLayout>(R.id.l_comment_client)
            .setVisibility(!clientInfo?.comment.isNullOrEmpty())

        clientInfo?.comment?.let {
            requireView().findViewById<TextInputEditText>(R.id.tv_comment_client).setText(it)
        }

        // The trip comment field is hidden when the comment is empty. This branch never makes it
        // visible again.
        if (trip.comment.isNotEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.tv_comment).setText(trip.comment)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.l_comment).hide()
        }

        // The car block, photo included, is filled and shown only when carId is set. Otherwise the
        // label and the block are hidden.
        if (trip.carId != null) {
            requireView().findViewById<TextView>(R.id.tv_car_label).show()
            requireView().findViewById<View>(R.id.layout_car).show()
            requireView().findViewById<TextView>(R.id.tv_car_name).text = trip.carName
            requireView().findViewById<TextView>(R.id.tv_number).text = "${trip.gosNumber}, ${trip.color}"

            // Glide shows the placeholder while it loads carPhoto, then circle-crops the image
            // into the photo view.
            GlideApp.with(this)
                .load(Uri.parse(trip.carPhoto))
                .placeholder(R.drawable.placeholder_profile)
                .circleCrop()
                .into(requireView().findViewById(R.id.iv_driver_photo))
        } else {
            requireView().findViewById<TextView>(R.id.tv_car_label).hide()
            requireView().findViewById<View>(R.id.layout_car).hide()
        }

        // Permission is checked again on every trip update, so a grant given later takes effect on
        // the next poll.
        val hasLocationPermissions =
            ContextCompat.checkSelfPermission(
                requireActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        (requireActivity() as TrackingActivity).getMapContoller()
            ?.setShowCurrentLocation(hasLocationPermissions)

        val location = (requireActivity() as TrackingActivity).getCurrentLocation().value
    }

    /**
     * Sends the raw points to the map controller, then rebuilds the address rows from scratch.
     * removeAllViews keeps repeated polls from stacking duplicate rows.
     */
    override fun showAddressList(
        addressList: List<TripPoint>, pointList: List<Address>,
        startPointId: String, endPointId: String
    ) {
        // Only ASCII letters are pattern letters in SimpleDateFormat, so the Cyrillic 'в' is
        // copied into the output literally.
        val timeFormat = SimpleDateFormat("dd MMMM в HH:mm", Locale.getDefault())

        (requireActivity() as TrackingActivity).getMapContoller()?.setAddressList(pointList)
        (requireActivity() as TrackingActivity).getMapContoller()?.onUpdatePoints(false)

        requireView().findViewById<LinearLayout>(R.id.ll_addresses).removeAllViews()
        for (i in addressList.indices) {
            val view = layoutInflater.inflate(
                R.layout.item_point,
                requireView().findViewById(R.id.ll_addresses), false
            )

            // Rows whose pointId matches the start or end id get the accent marker. Every other
            // row gets the gray one.
            val drawableRes =
                if (addressList[i].pointId == startPointId || addressList[i].pointId == endPointId)
                    R.drawable.point_accent_filled
                else
                    R.drawable.point_gray_filled

            view.findViewById<ImageView>(R.id.address_image).setImageDrawable(
                ContextCompat.getDrawable(requireActivity(), drawableRes)
            )

            view.findViewById<TextView>(R.id.address_label).text =
                BusinessUtils.parseAddress(requireActivity(), addressList[i])

            // The time line is made visible first. The branch below then either fills it or hides
            // it.
            view.findViewById<TextView>(R.id.tv_comment).show()

            // Every row except the last shows its departure time, and the last row shows its
            // arrival time. For three points, rows 0 and 1 show departure and row 2 shows arrival.
            // A stored 0 means no time and hides the line. Values are seconds and are multiplied
            // by 1000 before formatting.
            if (i < addressList.size - 1) {
                val departureTime = addressList[i].departureTime
                if (departureTime == 0L) {
                    view.findViewById<TextView>(R.id.tv_comment).hide()
                } else {
                    view.findViewById<TextView>(R.id.tv_comment).text =
                        getString(R.string.trip_departure_time, timeFormat.format(departureTime * 1000))
                }
            } else {
                val arrivalTime = addressList[i].arrivalTime
                if (arrivalTime == 0L) {
                    view.findViewById<TextView>(R.id.tv_comment).hide()
                } else {
                    view.findViewById<TextView>(R.id.tv_comment).text =
                        getString(R.string.trip_arrival_time, timeFormat.format(arrivalTime * 1000))
                }
            }

            // Inserting at the current childCount appends the row, so rows keep the order of
            // addressList.
            requireView().findViewById<LinearLayout>(R.id.ll_addresses).addView(
                view,
                requireView().findViewById<LinearLayout>(R.id.ll_addresses).childCount
            )
        }
    }

    /**
     * Only the LatLng list (second) is drawn, and the RouteLinePoint list is not used here.
     * runOnUiThread lets the presenter call this from another thread. If no map controller exists,
     * nothing is drawn.
     */
    override fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>) {
        (requireActivity() as TrackingActivity).getMapContoller()?.let { mapContoller ->
            requireActivity().runOnUiThread {
                mapContoller.showRoute(route.second)
            }
        }
    }

    /**
     * Forwards the status to the activity and sets the sheet's peek height to the title's bottom
     * edge. That edge comes from the last layout pass, before the visibility change below is laid
     * out.
     */
    private fun showStatus(statusId: String) {
        (requireActivity() as TrackingActivity).setStatus(statusId)
        (requireActivity() as TrackingActivity).setPeekHeight(requireView().findViewById<TextView>(R.id.tv_title).bottom)


        // The title is visible only for status "36".
        requireView().findViewById<TextView>(R.id.tv_title).setVisibility(statusId == "36")

        // Drives a three-step indicator. Exactly one step button is enabled, and its label gets
        // the content_text colour while the other two get content_stroke2. Status "36" enables the
        // centre step, "37" and "120" enable the right step, and every other value enables the
        // left step.
        when (statusId) {
            "36" -> {
                requireView().findViewById<ImageButton>(R.id.img_left).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_left).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_center).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.img_center).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_right).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_right).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_cancelled, activity?.theme))

                requireView().findViewById<TextView>(R.id.status_left).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                requireView().findViewById<TextView>(R.id.status_center).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_text)
                )
                requireView().findViewById<TextView>(R.id.status_right).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
            }
            "37" -> {
                requireView().findViewById<ImageButton>(R.id.img_left).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_left).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_center).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_center).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_right).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.img_right).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))

                requireView().findViewById<TextView>(R.id.status_left).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                requireView().findViewById<TextView>(R.id.status_center).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                requireView().findViewById<TextView>(R.id.status_right).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_text)
                )
            }
            "120" -> {
                // Status "120" also replaces the right label's text and uses the cancelled
                // drawable on the right button. Status "37" leaves that text as it was.
                requireView().findViewById<ImageButton>(R.id.img_left).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_center).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_right).isEnabled = true
                requireView().findViewById<TextView>(R.id.status_right).text = getString(R.string.status_rejected)
                requireView().findViewById<ImageButton>(R.id.img_left).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_center).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_right).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_cancelled, activity?.theme))

                requireView().findViewById<TextView>(R.id.status_left).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                requireView().findViewById<TextView>(R.id.status_center).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                requireView().findViewById<TextView>(R.id.status_right).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_text)
                )
            }
            else -> {
                // For any other status, the centre and right buttons use the cancelled drawable
                // and only the left one uses the accept drawable.
                requireView().findViewById<ImageButton>(R.id.img_left).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.img_left).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_accept, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_center).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_center).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_cancelled, activity?.theme))
                requireView().findViewById<ImageButton>(R.id.img_right).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.img_right).setImageDrawable(
                    ResourcesCompat.getDrawable(resources, R.drawable.selector_status_cancelled, activity?.theme))

                requireView().findViewById<TextView>(R.id.status_left).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_text)
                )
                requireView().findViewById<TextView>(R.id.status_center).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                requireView().findViewById<TextView>(R.id.status_right).setTextColor(
                    UiUtils.getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
            }
        }
    }

    /**
     * A null worker clears the name.
     */
    override fun showWorker(worker: Worker?) {
        requireView().findViewById<TextView>(R.id.tv_driver_name).text = worker?.name ?: ""
        if (worker?.averageRating == null) {
            requireView().findViewById<TextView>(R.id.tv_driver_rating).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tv_driver_rating).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_driver_rating).text =
                worker.averageRating.toDouble().toString()
        }

        // The car marker is sent only when lat, lon and degree are all present. Otherwise the map
        // keeps whatever it showed before.
        worker?.geo?.let { workerGeo ->
            workerGeo.let {
                if (it.lat != null && it.lon != null && it.degree != null) {
                    (requireActivity() as TrackingActivity).getMapContoller()
                        ?.onCarBusyEvent(Car(it.lat!!.toDouble(), it.lon!!.toDouble(), it.degree!!.toFloat()))
                }
            }
        }

        // Uses the cached trip. If a worker arrives before the first showTripInfo, the call icon
        // keeps its current visibility.
        trip?.let { trip ->
            requireView().findViewById<ImageView>(R.id.iv_call).setVisibility(
                trip.statusId != "37" && trip.statusId != "120"
            )
        }

        // The phone is stored before updateButtonState, so the activity's new call to isAllowCalls
        // sees the new value.
        workerPhone = worker?.phone

        (activity as TrackingActivity).updateButtonState()
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in, prefixed with "+". It does not
     * place the call itself.
     */
    override fun onCallSelected() {
        startActivity(
            Intent(
                Intent.ACTION_DIAL,
                Uri.parse("tel:+$workerPhone")
            )
        )
    }

    override fun onCancelSelected() {
        // Uses the same "id" argument the presenter was built with.
        presenter.rejectTripRequest(requireArguments().getString("id").toString())
    }

    /**
     * Calls need a non-empty phone, and the cached status must be neither "37" nor "120".
     */
    override fun isAllowCalls(): Boolean {
        return !this.workerPhone.isNullOrEmpty()
                && trip?.statusId != "37"
                && trip?.statusId != "120"
    }

    /**
     * Cancelling is offered only while the cached status is "1".
     */
    override fun isAllowCancel(): Boolean {
        return trip?.statusId == "1"
    }

    /**
     * The map is shown only for status "36".
     */
    override fun isShowMap(): Boolean {
        return trip?.statusId == "36"
    }

    /**
     * The activity is updated first, in every branch, with whether any call or cancel action
     * applies.
     */
    override fun showScreenState(screenState: ScreenState) {
        (activity as TrackingActivity).showScreenState(screenState, isAllowCalls() || isAllowCancel())

        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(requireActivity(), null)

                UiUtils.changeFullscreenDialogState(
                    requireView().findViewById(R.id.fullscreen_dialog),
                    "LOADING",
                    null,
                    null
                )
            }
            is ScreenState.Error -> {
                // For Error, only the activity update above happens, and the fullscreen dialog is
                // left in its current state.
                return
            }

            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(
                    requireView().findViewById(R.id.fullscreen_dialog),
                    "HIDDEN",
                    null,
                    null
                )

                // Warning requires a non-null errorMessage, or the !! throws.
                UiUtils.showSnackBar(screenState.errorMessage!!, requireActivity())
            }
            else -> {
                // Action 1 closes the screen
                if (screenState.action == 1) {
                    requireActivity().finish()
                }

                UiUtils.changeFullscreenDialogState(
                    requireView().findViewById(R.id.fullscreen_dialog),
                    "HIDDEN",
                    null,
                    null
                )
            }
        }
    }

    /**
     * Any callback from an earlier start is removed before a new handler replaces the old one, so
     * one restart cannot leave two polling loops running. The first request is posted rather than
     * run inline, so it runs after onStart returns.
     */
    override fun onStart() {
        super.onStart()

        runnableTripInfo?.let { handlerTripInfo?.removeCallbacks(it) }

        // Requests trip info now and then every 5 seconds while the fragment is started
        val runnable = runnable {
            presenter.requestTripInfo(requireArguments().getString("id").toString())
            // Rescheduling reads handlerTripInfo when each run happens, so it always posts on the
            // current handler.
            handlerTripInfo?.postDelayed(this, 5000L)
        }

        handlerTripInfo = Handler(Looper.getMainLooper()).apply {
            post(runnable)
        }

        runnableTripInfo = runnable
    }

    /**
     * Stops polling while the fragment is not visible. The handler is kept, and the next onStart
     * removes and replaces it.
     */
    override fun onStop() {
        super.onStop()

        runnableTripInfo?.let { handlerTripInfo?.removeCallbacks(it) }
    }

    /**
     * Only the profile is stored. The city is ignored.
     */
    override fun initVars(profile: Profile, city: City) {
        this.profile = profile
    }
}
