/*
 * Runs the main ordering screen. A map fragment, picked by the profile's map type, fills the
 * background. A lockable bottom sheet holds the address block, the tariff and tariff-group
 * carousels, the order options (comment, passenger, car filter, preorder time, wishes) and the
 * checkout button. The Moxy presenter drives the views through the MainView overrides, and map
 * callbacks such as onPolygonDetect, onReverseRequest, onReverseReceived and onMapChangedState
 * pass user moves back to it. Those callbacks rewrite the shared fields addressList, order,
 * addressIsSupported and costingData in place before handing them on. mapContoller is created in
 * onViewCreated, so the location observer registered in onCreate and every map callback need that
 * step to have run first.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.cytetec.pro.R
import com.cytetec.pro.data.PreferencesHelper
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.CarModel
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Passenger
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.RouteLinePoint
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.dialog.OpenTariffLinkDialog
import com.cytetec.pro.ui.dialog.OrderCommentDialog
import com.cytetec.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.dialog.carfilter.CarFilterDialog
import com.cytetec.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.cytetec.pro.ui.dialog.passenger.SelectPassengerDialog
import com.cytetec.pro.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.cytetec.pro.ui.dialog.warning.WarningDialog
import com.cytetec.pro.ui.dialog.wishes.OrderWishesDialog
import com.cytetec.pro.ui.main.taxi.MainTaxiActivity
import com.cytetec.pro.ui.main.taxi.list.TariffAdapter
import com.cytetec.pro.ui.main.taxi.list.TariffGroupAdapter
import com.cytetec.pro.ui.map.MapActivity
import com.cytetec.pro.ui.other.maps.MapContoller
import com.cytetec.pro.ui.other.maps.MapFactory
import com.cytetec.pro.ui.other.maps.yandex.FragmentYMap
import com.cytetec.pro.ui.payment.PaymentActivity
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.cytetec.pro.ui.view.behavior.LockableBottomSheetBehavior
import com.cytetec.pro.util.DateTimeListener
import com.cytetec.pro.util.DateUtils
import com.cytetec.pro.util.HashMD5
import com.cytetec.pro.util.LocationListenerMgr
import com.cytetec.pro.util.RoundUtils
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.runnable
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.CenterSmoothScroller
import com.cytetec.pro.util.ui.DebouncingOnClickListener
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.hide
import com.cytetec.pro.util.ui.setVisibility
import com.cytetec.pro.util.ui.show
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.util.Calendar
import java.util.Date

/**
 * User edits are written into addressList or order and passed to the presenter through
 * updateAddresses or updateOrder. Views are redrawn by the show* overrides of MainView.
 */
class MainFragment : MvpAppCompatFragment(), MapFactory.MapFragmentCallback, MainView {

    /**
     * Koin builds the MainPresenter when Moxy asks this delegate for one. The fragment then reads
     * profile, tariff and order from it directly wherever it needs them.
     */
    val presenter by moxyPresenter {
        getKoin().get<MainPresenter>()
    }

    /**
     * Holds the DONT_REQUEST_LOCATION flag written by the GPS dialog and the save_tariff timestamp
     * read in onPolygonDetect.
     */
    private val preferencesHelper by inject<PreferencesHelper>()

    /**
     * Assigned in onViewCreated and again in restartMap. Any access before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var mapContoller: MapContoller
    /**
     * Null until onViewCreated. The layout's bottom sheet must declare LockableBottomSheetBehavior
     * or the cast there throws. showTariff toggles isSwipeEnabled, and the sheet callback copies
     * each new state into changedState.
     */
    internal var behaviorContent: LockableBottomSheetBehavior<FrameLayout>? = null

    /**
     * Theme colours resolved in onViewCreated and interpolated as integers into the font tags of
     * every two-line HTML label.
     */
    internal var primaryColor = 0
    internal var secondaryColor = 0
    private var backgroundColor = 0
    /**
     * Set by showProfile. openCarFilterDialog, and tuneTimePicker when an order time exists,
     * dereference it with !!, so showProfile must have run before them.
     */
    internal var profile: Profile? = null

    /**
     * Last map centre received by onReverseRequest. openAutocompleteDialog dereferences it with
     * !!, so a reverse request must happen before the address search can open.
     */
    internal var markerLocation: LatLng? = null

    internal var tariffAdapter: TariffAdapter? = null
    internal lateinit var tariffGroupAdapter: TariffGroupAdapter
    private var tariffGroup: TariffGroup? = null
    /**
     * Starts as two placeholder pairs holding unselected default groups, until showTariffGroupList
     * replaces the whole list.
     */
    internal var tariffGroupList: MutableList<Pair<Boolean, TariffGroup>> = MutableList(2) { Pair(false, TariffGroup.defaultInstance()) }
    /**
     * Placeholder until showOrder stores the presenter's order. The location button branches on
     * status "temp".
     */
    private var order = Order("empty")
    /**
     * False only after onPolygonDetect finds no city for the map point. While false, the button
     * row is hidden, the sheet is expanded with a warning, and the slide-back animation leaves
     * button_container alone. onReverseReceived sets it back to true.
     */
    private var addressIsSupported = true
    /**
     * Route summary text built by showOrderSummaryData. When not empty, it replaces the
     * destination city as the second line of a two-address block and is appended for multi-stop
     * routes.
     */
    private var costingData = ""

    /**
     * Each open* method checks its dialog reference with isNotShowing before building a new
     * dialog.
     */
    private var dialogError: HasNoConnectionDialog? = null
    internal var wishesDialog: OrderWishesDialog? = null
    private var passengerDialog: SelectPassengerDialog? = null
    private var carFilterDialog: CarFilterDialog? = null
    private var commentDialog: OrderCommentDialog? = null
    internal var tariffLinkDialog: OpenTariffLinkDialog? = null
    private var autocompleteDialog: AutocompleteDialog? = null
    internal var addressSelectionDialog: AddressSelectionDialog? = null
    internal var quantitySelectionDialog: QuantitySelectionDialog? = null

    /**
     * The location observer centres the map and runs init only for the first position. It does so
     * again for any later position while the marker still sits at latitude 0.0.
     */
    private var isFirstStart = true
    /**
     * Index 0 is the pickup and later entries are destinations. showAddressList replaces it with a
     * mutable copy. Autocomplete, reverse geocoding and map-state callbacks edit it in place and
     * hand it back to the presenter.
     */
    internal var addressList: MutableList<Address> = ArrayList()

    /**
     * Built by tuneTimePicker only once a profile is known. Tapping tv_preorder before that
     * throws, because the property is lateinit.
     */
    private lateinit var timePicker: SlideDateTimePicker

    /**
     * Order-info polling loop. A new Handler is created on each start, and the runnable is removed
     * from it on stop and in onDestroy.
     */
    private var handlerOrderInfo: Handler? = null
    private var runnableOrderInfo: Runnable? = null

    /**
     * Created in onCreate. The runnable slides the bottom containers back after a map gesture;
     * hideContent cancels it whenever a new gesture starts.
     */
    private lateinit var handlerBottomList: Handler
    private lateinit var runnableBottomTranslation: Runnable

    /**
     * Centres the target item when scrollToPosition animates the tariff carousel.
     */
    private var smoothScroller: RecyclerView.SmoothScroller? = null

    private val onWishesClicked: View.OnClickListener = WishesClickListener(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Asks for location permission on every creation, unless the user has rejected the GPS
        // prompt.
        if (!preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
            (requireActivity() as MainTaxiActivity).checkLocationPermissions()
        }

        (activity as MainTaxiActivity).currentLocation.observe(this, {
            // LiveData delivers only while the fragment is started, which is after onViewCreated
            // has built mapContoller. A marker latitude of exactly 0.0 is treated as unset, so
            // later updates keep recentring until a real position lands.
            if (isFirstStart || mapContoller.getMarkerCoords().latitude == 0.0) {
                mapContoller.setCurrentLocation(it)
                mapContoller.showCurrentLocation(it, moveCamera = true, force = false, updateAddress = true)
                // init also runs in onStart. Calling it here re-checks the order and rebuilds the
                // time picker once the first position is known.
                init()
                isFirstStart = false
            }
        })

        // requireActivity fails before the fragment is attached, so this cannot be a field
        // initializer.
        smoothScroller = CenterSmoothScroller(requireActivity())
        handlerBottomList = Handler(Looper.getMainLooper())
        // Undoes hideContent: both containers return to translationY 0 over 300 ms.
        // button_container moves only when the address is supported, because it is hidden
        // otherwise.
        runnableBottomTranslation = Runnable {
            requireView().findViewById<FrameLayout>(R.id.bottom_container)?.animate()?.translationY(0f)?.duration = 300

            if (addressIsSupported) {
                requireView().findViewById<LinearLayout>(R.id.button_container)?.animate()?.translationY(0f)?.duration = 300
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_main, container, false)

    @SuppressLint("WrongConstant")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The top padding is 35% of the screen height, for example 700 px on a 2000 px screen.
        // onMarkerPositionReceived gives the centre pointer the same fraction as its bottom
        // margin.
        val map = presenter.profile.map
        val topPadding = (resources.displayMetrics.heightPixels * 0.35).toInt()
        mapContoller = MapFactory.getFragmentMap(map, this, topPadding, false)
        // The map goes into the activity's fragment manager under the tag "map_factory_key".
        // restartMap performs the same replace to swap the map in the same container.
        requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.map, mapContoller as Fragment, "map_factory_key").commit()

        // Indices 0, 1 and 2 become the primary, secondary and background colours. textColorBlack
        // is used for any attribute the theme does not define.
        val attrs = intArrayOf(R.attr.content_text, R.attr.content_stroke, R.attr.content_bg)
        val typedArray = requireActivity().obtainStyledAttributes(attrs)
        try {

            primaryColor = ResourcesCompat
                .getColor(requireActivity().resources, typedArray.getResourceId(0, R.color.textColorBlack), requireActivity().theme)
            secondaryColor = ResourcesCompat
                .getColor(requireActivity().resources, typedArray.getResourceId(1, R.color.textColorBlack), requireActivity().theme)
            backgroundColor = ResourcesCompat
                .getColor(requireActivity().resources, typedArray.getResourceId(2, R.color.textColorBlack), requireActivity().theme)
        } finally {
            // A TypedArray must be recycled, and finally ensures that happens even when a colour
            // lookup throws.
            typedArray.recycle()
        }

        // Moves the top overlay below the toolbar and status bar by using the sum of their heights
        // as its top margin.
        val params = requireView().findViewById<View>(R.id.top).layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(0, UiUtils.getToolbarHeight(requireActivity()) + UiUtils.getStatusBarHeight(requireActivity()), 0, 0)
        requireView().findViewById<View>(R.id.top).layoutParams = params

        requireView().findViewById<FloatingActionButton>(R.id.btn_location).setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View) {
                (requireActivity() as MainTaxiActivity).checkLocationPermissions()
                // With no last location, a tap only triggers the permission check.
                val currentLocation = (activity as MainTaxiActivity).lastLocation
                currentLocation?.let {
                    // With a "temp" order, the button frames the whole route when there is at
                    // least one destination. Otherwise it recentres on the user with force and
                    // address update. For any other status it returns the camera to the pickup
                    // without rewriting the pickup.
                    if (order.status == "temp") {
                        if (addressList.size > 1) {
                            mapContoller.animateCameraByAddressList()
                        } else {
                            mapContoller.showCurrentLocation(it, true, force = true, updateAddress = true)
                        }
                    } else {
                        mapContoller.moveToAddress(addressList[0], autoSelect = false, checkUseType = true, updateAddress = false)
                    }
                }
            }
        })

        requireView().findViewById<CardView>(R.id.action_button).setOnClickListener(TariffClickListener(this))

        // from() returns the behaviour attached to bottom_container in the layout. The unchecked
        // cast expects the lockable subclass.
        behaviorContent = BottomSheetBehavior.from(requireView().findViewById<FrameLayout>(R.id.bottom_container)) as LockableBottomSheetBehavior<FrameLayout>
        behaviorContent?.apply {
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {

                    behaviorContent?.changedState = newState
                    // Collapsing while the extra option buttons are visible hides the dim
                    // background, but only for supported addresses.
                    if (requireView().findViewById<LinearLayout>(R.id.other_buttons).visibility == View.VISIBLE && newState == BottomSheetBehavior.STATE_COLLAPSED) {
                        if (addressIsSupported) {
                            hide(requireView().findViewById<View>(R.id.background))
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    if (requireView().findViewById<LinearLayout>(R.id.other_buttons).visibility == View.VISIBLE) {

                        if (presenter.tariff?.addressCount == "one_only") {
                        }
                    }
                }
            })
        }

        // Tariff taps go to MainTariffSelectedListener and group taps to
        // TariffGroupSelectedListener. Both receive this fragment so they can reach the presenter
        // and the views.
        tariffAdapter = TariffAdapter(MainTariffSelectedListener(this))
        requireView().findViewById<RecyclerView>(R.id.rv_tariff).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = tariffAdapter
        }
        tariffGroupAdapter = TariffGroupAdapter(TariffGroupSelectedListener(this))
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            addItemDecoration(TariffGroupItemDecoration(this@MainFragment))
            adapter = tariffGroupAdapter
        }

        // The tariff views start hidden. showTariffList and showTariffGroupList reveal the two
        // carousels once data arrives.
        hide(requireView().findViewById<View>(R.id.other_divider))
        setVisibility(requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups), false)
        setVisibility(requireView().findViewById<RecyclerView>(R.id.rv_tariff), false)
        setVisibility(requireView().findViewById<TextView>(R.id.tv_bg_tariff_name), false)
        setVisibility(requireView().findViewById<TextView>(R.id.tv_bg_tariff_cost), false)
        setVisibility(requireView().findViewById<ImageView>(R.id.iv_bg_tariff_img), false)
        setVisibility(requireView().findViewById<TextView>(R.id.tv_bg_tariff_desc), false)

        requireView().findViewById<ImageView>(R.id.ic_add_address).setOnClickListener {
            // Passing the current size as the index appends the chosen address as a new stop,
            // because any non-zero index is added at the end.
            val index = addressList.size
            openAutocompleteDialog("", index)
        }

        requireView().findViewById<TextView>(R.id.tv_search_address).setOnClickListener {
            // Index 0 makes the chosen address replace the pickup.
            val index = 0
            openAutocompleteDialog("", index)
        }

        requireView().findViewById<TextView>(R.id.tv_add_address).setOnClickListener(AddressesClickListener(this))

        requireView().findViewById<TextView>(R.id.tv_payment_type).setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View) {
                startActivity(Intent(requireActivity(), PaymentActivity::class.java))
            }
        })
        // When a comment exists, a tap on the trailing close icon clears it and a tap elsewhere
        // opens the editor. With no comment the row shows an arrow, and any tap opens the editor.
        requireView().findViewById<TextView>(R.id.tv_comment).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    if (order.comment.isEmpty()) {
                        openCommentDialog()
                    } else {
                        val x = event.rawX

                        // The hit zone runs back from the view's right edge for twice the
                        // drawable's width and is compared with the raw screen X of the touch.
                        // With right at 1000 and a 48 px icon, a touch at x 904 or more clears the
                        // comment.
                        if (x >= requireView().findViewById<TextView>(R.id.tv_comment).right -
                            requireView().findViewById<TextView>(R.id.tv_comment)
                                .compoundDrawables[2]
                                .bounds.width() * 2
                        ) {
                            order.comment = ""
                            presenter.updateOrder(order)
                        } else {
                            openCommentDialog()
                        }
                    }
                }
                // Returning true consumes every event, so no click listener on this row would run.
                // Only ACTION_UP does any work.
                return true
            }
        })
        requireView().findViewById<TextView>(R.id.tv_order_for_friend).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Same pattern for the passenger: clearing sets it to null, and with no
                    // passenger any tap opens the picker.
                    if (order.passenger == null) {
                        openPassengerDialog()
                    } else {
                        val x = event.rawX
                        if (x >= requireView().findViewById<TextView>(R.id.tv_order_for_friend).right -
                            requireView().findViewById<TextView>(R.id.tv_order_for_friend)
                                .compoundDrawables[2]
                                .bounds.width() * 2
                        ) {
                            order.passenger = null
                            presenter.updateOrder(order)
                        } else {
                            openPassengerDialog()
                        }
                    }
                }
                return true
            }
        })
        requireView().findViewById<TextView>(R.id.tv_car_filter).setOnTouchListener(object : View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // Same hit-zone rule. Clearing resets the presenter's checked models and
                    // restores the plain label and arrow directly.
                    if (presenter.isCarFilerSizeEmpty()) {
                        openCarFilterDialog()
                    } else {
                        val x = event.rawX
                        if (x >= requireView().findViewById<TextView>(R.id.tv_car_filter).right -
                            requireView().findViewById<TextView>(R.id.tv_car_filter)
                                .compoundDrawables[2]
                                .bounds.width() * 2
                        ) {
                            // No cost request follows this reset, unlike changes made in the
                            // filter dialog.
                            presenter.resetCheckedCarModelList()
                            requireView().findViewById<TextView>(R.id.tv_car_filter).text = getString(R.string.filter_by_car_model)
                            requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                                null,
                                null,
                                ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                                null
                            )
                        } else {
                            openCarFilterDialog()
                        }
                    }
                }
                return true
            }
        })
        requireView().findViewById<TextView>(R.id.tv_preorder).setOnClickListener {
            // timePicker must already be built by tuneTimePicker, which runs from init.
            timePicker.show()
        }
        requireView().findViewById<TextView>(R.id.tv_wishes).setOnClickListener(onWishesClicked)

        // Starts with the pointer container hidden; the presenter's marker updates take over from
        // here.
        showPointer(Pair(false, Pair(false, "0")))

        // Posting waits for the first layout pass, so button_container has a measured height when
        // configBottomContainer reads it.
        requireView().findViewById<LinearLayout>(R.id.button_container).post {
            configBottomContainer()
        }

        // Single-address tariffs show the content title and give the address block fixed top and
        // bottom padding.
        if (presenter.tariff?.addressCount == "one_only") {
            show(requireView().findViewById<TextView>(R.id.tv_content_title))
            val addressesPaddingBottom = requireActivity().resources.getDimensionPixelSize(R.dimen.space_small_m)
            val addressesPaddingTop = requireActivity().resources.getDimensionPixelSize(R.dimen.space_medium_s)

            requireView().findViewById<View>(R.id.addresses_block).setPadding(0, addressesPaddingTop, 0, addressesPaddingBottom)
        }
    }

    internal fun scrollToPosition(position: Int) {
        // The same CenterSmoothScroller instance is retargeted on every call.
        smoothScroller?.targetPosition = position
        (requireView().findViewById<RecyclerView>(R.id.rv_tariff).layoutManager as LinearLayoutManager)
            .startSmoothScroll(smoothScroller)
    }

    internal fun openAutocompleteDialog(label: String, index: Int) {
        // Does nothing while an earlier autocomplete dialog is still showing.
        if (isNotShowing(autocompleteDialog)) {
            val args = Bundle()
            args.apply {
                putInt("point_num_key", index)
                putString("point_label_key", label)
                putBoolean("show_current_location", false)
                // && binds before ||, so map picking is offered for any destination (index above
                // 0), or for the pickup once a route exists. Size 1 with index 0 gives false, size
                // 2 with index 0 gives true, and size 1 with index 1 gives true.
                putBoolean("show_map_selection", addressList.size > 1 && index == 0 || index > 0)
                val loc = markerLocation
                // The dialog receives the marker coordinates as two strings, latitude first and
                // longitude second.
                putStringArrayList("user_coords_key", arrayListOf(loc!!.latitude.toString(), loc.longitude.toString()))
            }
            autocompleteDialog = AutocompleteDialog.newInstance(args)
            autocompleteDialog?.setListener(object : AutocompleteDialog.OnAddressSelectedListener {
                override fun onAddressSelected(address: Address, index: Int) {
                    if (address.useType != "SELECT_ON_THE_MAP") {

                        // Single-address tariffs without price offering always overwrite the
                        // pickup, whatever index was chosen.
                        if (presenter.tariff?.addressCount == "one_only" &&
                            presenter.tariff?.allowOfferPrice != true) {
                            addressList[0] = address
                        } else {
                            // Any non-zero index appends, even one that points at an existing
                            // destination. Index 0 replaces the pickup.
                            if (index != 0) {
                                addressList.add(address)
                            } else {
                                addressList[0] = address
                            }
                        }
                        presenter.updateAddresses(addressList, true)
                    } else {
                        // The "select on the map" entry opens MapActivity with the order id and
                        // point index. It is started through the activity, so the result for
                        // request code 2461 reaches the activity's onActivityResult, not this
                        // fragment's.
                        val intent = Intent(requireActivity(), MapActivity::class.java)
                            .putExtra("point_order_id", presenter.order.id)
                            .putExtra("point_num_key", index)

                        requireActivity().startActivityForResult(intent, 2461)
                    }
                }
            })

            // Shown on childFragmentManager, while the other dialogs here use the activity's
            // manager.
            autocompleteDialog?.let { show(it, childFragmentManager) }
        }
    }

    private fun configBottomContainer() {

        // Finds layout_parent_full inside bottom_container; other code reads the same id from the
        // root view as a MotionLayout.
        val detailsLayout = requireView().findViewById<FrameLayout>(R.id.bottom_container)
            .findViewById<ConstraintLayout>(R.id.layout_parent_full)

        detailsLayout.viewTreeObserver.addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
            override fun onGlobalLayout() {

                // Removing the listener first makes it run once. Each call of
                // configBottomContainer registers a fresh listener.
                detailsLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (addressIsSupported) {
                    // For a supported address the sheet collapses, and its content gets a bottom
                    // margin equal to the button row's measured height.
                    behaviorContent?.state = BottomSheetBehavior.STATE_COLLAPSED

                    val params = requireView().findViewById<MotionLayout>(R.id.layout_parent_full).layoutParams as ViewGroup.MarginLayoutParams
                    params.setMargins(0, 0, 0, requireView().findViewById<LinearLayout>(R.id.button_container).measuredHeight)
                    requireView().findViewById<MotionLayout>(R.id.layout_parent_full).layoutParams = params
                }

                // The location button anchors to the sheet's shadow when addresses are supported.
                // Otherwise it anchors to not_supported_anchor, with the sheet expanded to show
                // the warning.
                val params = requireView().findViewById<FloatingActionButton>(R.id.btn_location).layoutParams as CoordinatorLayout.LayoutParams
                if (addressIsSupported) {
                    configPeekHeight()
                    params.anchorId = R.id.shadow
                } else {
                    params.anchorId = R.id.not_supported_anchor
                    behaviorContent?.state = BottomSheetBehavior.STATE_EXPANDED
                }
                requireView().findViewById<FloatingActionButton>(R.id.btn_location).layoutParams = params
                requireView().findViewById<FloatingActionButton>(R.id.btn_location).show()
            }
        })
    }

    /**
     * The peek height is the sum of the measured heights of the tariff-group list, tariff list and
     * button row, plus the address block's current height and space_medium_ml. For example, 120 +
     * 200 + 160 + 240 + 32 gives 752 px. Every address-count key, including the "one_required"
     * default used when no tariff is selected, gets this same sum.
     */
    private fun configPeekHeight() {

        val tariff = presenter.tariff
        val tariffKey = tariff?.addressCount ?: "one_required"

        // Does nothing until onViewCreated has set behaviorContent.
        behaviorContent?.let { behavior ->

            val smallPadding = resources.getDimensionPixelSize(R.dimen.space_small_m)
            val mediumPadding = resources.getDimensionPixelSize(R.dimen.space_medium_ml)

            val height = requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).measuredHeight +
                    requireView().findViewById<RecyclerView>(R.id.rv_tariff).measuredHeight +
                    requireView().findViewById<LinearLayout>(R.id.button_container).measuredHeight +
                    requireView().findViewById<View>(R.id.addresses_block).height

            when (tariffKey) {
                "one_only" -> {
                    behavior.peekHeight = height + mediumPadding
                }
                else -> {
                    behavior.peekHeight = height + mediumPadding
                }
            }
        }
    }

    /**
     * first shows or hides the pointer container. second.first chooses the empty pointer with a
     * time badge over the plain pointer. second.second is the badge text, where "-1" means a
     * spinner. So (true,(true,"-1")) spins, (true,(true,"7")) shows 7 with its unit, and
     * (true,(false,anything)) shows the plain pointer with no badge.
     */
    private fun showPointer(pair: Pair<Boolean, Pair<Boolean, String>>) {
        Timber.d("showPointer, addressList size: ${addressList.size}")

        setVisibility((requireView().findViewById<ImageView>(R.id.pointer_img).parent as View), pair.first)
        if (pair.first) {
            if (pair.second.first) {
                requireView().findViewById<ImageView>(R.id.pointer_img).setImageDrawable(
                    ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.pointer_empty, requireActivity().theme)
                )

                setVisibility(requireView().findViewById<ProgressBar>(R.id.pointer_progress), pair.second.second == "-1")
                setVisibility(requireView().findViewById<TextView>(R.id.pointer_time), pair.second.second != "-1")

                if (pair.second.second == "-1") {
                    hide(requireView().findViewById<TextView>(R.id.pointer_time_unit))

                } else {
                    requireView().findViewById<TextView>(R.id.pointer_time).text = pair.second.second

                    // Non-numeric badge text makes the unit INVISIBLE, so the unit keeps its space
                    // and the badge does not shift.
                    if (pair.second.second.toIntOrNull() == null) {
                        requireView().findViewById<TextView>(R.id.pointer_time_unit).visibility = View.INVISIBLE

                    } else {
                        show(requireView().findViewById<TextView>(R.id.pointer_time_unit))
                    }
                }

            } else {
                requireView().findViewById<ImageView>(R.id.pointer_img).setImageDrawable(
                    ResourcesCompat.getDrawable(requireActivity().resources, R.drawable.pointer, requireActivity().theme)
                )

                hide(requireView().findViewById<ProgressBar>(R.id.pointer_progress))
                hide(requireView().findViewById<TextView>(R.id.pointer_time))
                hide(requireView().findViewById<TextView>(R.id.pointer_time_unit))
            }
        }
    }

    /**
     * The reported point is not used. The pointer's bottom margin is set to 35% of the screen
     * height, the same fraction the map gets as top padding.
     */
    override fun onMarkerPositionReceived(point: Point) {

        val params = requireView().findViewById<View>(R.id.pointer).layoutParams as ViewGroup.MarginLayoutParams
        params.bottomMargin = (resources.displayMetrics.heightPixels * 0.35).toInt()

        requireView().findViewById<View>(R.id.pointer).layoutParams = params
    }

    /**
     * Each of the three rows has two states. With a value, it shows a two-line HTML label (title
     * in the primary colour, value in the secondary) and a close icon. Without one, it shows the
     * plain title and an arrow. The touch listeners treat that trailing icon as the clear zone.
     */
    private fun handleOrder(order: Order) {
        if (order.comment.count() > 0) {
            requireView().findViewById<TextView>(R.id.tv_comment).text = UiUtils.fromHtml(
                "<font color='$primaryColor'>${getString(R.string.comment_to_order)}</font><br><font color='$secondaryColor'>${
                    order.comment
                }</font>"
            )
            requireView().findViewById<TextView>(R.id.tv_comment).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.close_gray),
                null
            )
        } else {
            requireView().findViewById<TextView>(R.id.tv_comment).text = getString(R.string.comment_to_order)
            requireView().findViewById<TextView>(R.id.tv_comment).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                null
            )
        }


        // The passenger's name and last name are joined with a space on the second line.
        if (order.passenger != null) {
            requireView().findViewById<TextView>(R.id.tv_order_for_friend).text = UiUtils.fromHtml(
                "<font color='$primaryColor'>${getString(R.string.order_for_other_client)} </font><br><font color='$secondaryColor'>${
                    order.passenger!!.name
                } ${order.passenger!!.lastName}</font>"
            )
            requireView().findViewById<TextView>(R.id.tv_order_for_friend).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.close_gray),
                null
            )
        } else {
            requireView().findViewById<TextView>(R.id.tv_order_for_friend).text = getString(R.string.order_for_other_client)
            requireView().findViewById<TextView>(R.id.tv_order_for_friend).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                null
            )
        }


        // orderTime is shown as stored; tuneTimePicker parses the same string back into the
        // picker's start date.
        if (order.orderTime.count() > 0) {
            requireView().findViewById<TextView>(R.id.tv_preorder).text = UiUtils.fromHtml(
                "<font color='$primaryColor'>${getString(R.string.order_for_time)}</font><br><font color='$secondaryColor'>${
                    order.orderTime
                }</font>"
            )
            requireView().findViewById<TextView>(R.id.tv_preorder).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.close_gray),
                null
            )
        } else {
            requireView().findViewById<TextView>(R.id.tv_preorder).text = getString(R.string.order_for_time)
            requireView().findViewById<TextView>(R.id.tv_preorder).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                null
            )
        }
    }

    /**
     * Refreshes the tenant city, then centres on the last known location with force and address
     * update. With no last location, only the city refresh runs.
     */
    @SuppressLint("MissingPermission")
    override fun onFirstLaunch() {
        mapContoller.onUpdateTenantCity()
        val currentLocation = (activity as MainTaxiActivity).lastLocation
        currentLocation?.let {
            mapContoller.showCurrentLocation(it, true, force = true, updateAddress = true)
        }
    }

    /**
     * Every start re-checks the profile, prepares a temporary order and runs init again, so the
     * order and time picker are refreshed when the user comes back from other screens.
     */
    override fun onStart() {
        super.onStart()

        presenter.checkProfileUpdates()

        presenter.prepareTempOrder()
        init()

        // The GPS prompt appears on each start while location services are off, until the user
        // rejects it once.
        if (!LocationListenerMgr.isLocationEnabled(requireActivity()) && !preferencesHelper.isPrefEnabled(
                "DONT_REQUEST_LOCATION"
            )
        ) {
            showGPSDisabledAlertToUser()
        }
    }

    private fun showGPSDisabledAlertToUser() {
        // OK opens the system location settings. Reject stores DONT_REQUEST_LOCATION, which also
        // stops the permission request in onCreate. setCancelable(false) blocks dismissing the
        // dialog with back or an outside tap.
        AlertDialog.Builder(requireActivity(), R.style.DialogTheme)
            .setMessage(getString(R.string.determine_current_location_question))
            .setPositiveButton(getString(R.string.button_ok)) { dialog: DialogInterface?, id: Int ->
                startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton(getString(R.string.button_reject)) { dialog: DialogInterface, id: Int ->
                preferencesHelper.setPref("DONT_REQUEST_LOCATION", true)
                dialog.cancel()
            }.setCancelable(false)
            .create()
            .show()
    }

    override fun init() {
        // The picker is rebuilt from the current order time on each call, so it reflects order
        // changes made since the last init.
        tuneTimePicker()
        // A missing intent, missing extras or a missing key all default to true.
        presenter.checkOrderAndAddress(requireActivity().intent?.extras?.getBoolean("arg_checking_order_status_required", true)
                ?: true)
        prepareCarsRequest()
    }

    @SuppressWarnings("MissingPermission")
    internal fun startCostRequest() {
        // Every cost trigger (address change, tariff change, car filter, preorder time) goes
        // through this pair, which cancels before asking again.
        presenter.cancelOrderPriceRequest()
        presenter.getOrderPrice()
    }

    override fun onPolygonDetect(city: City?) {
        val profile = presenter.profile
        Timber.d("MAP_CALLBACK onPolygonDetect: ${city?.cityName}, profile.cityId: ${profile.cityId}")
        // The dispatcher phone follows the detected city even when the profile's city stays the
        // same.
        city?.let { (activity as MainTaxiActivity).setDispatcherPhone(it.phone) }

        // Stays true when the detected city is already the profile's city. It turns false once the
        // profile is switched to the new city and currency.
        var cityIsChanged = true
        if (city != null) {
            // A cityId of "0", or a city the presenter reports as changed, rewrites the profile's
            // city id and balance currency and saves the profile.
            if (profile.cityId == "0" || presenter.isCityChanged(city)) {
                profile.cityId = city.cityId
                profile.balanceCurrency = city.currency
                presenter.updateProfile(profile)
                cityIsChanged = false
            }
        }

        if (city != null) {
            addressIsSupported = true
            val tariffList = presenter.getLocalTariffList()
            Timber.d("Saved tariff list size = '${tariffList.size}'")
            val timeSaved = preferencesHelper.getText("save_tariff")

            // the saved tariff list is considered fresh for six hours
            val isNotOldCache = timeSaved.isNotEmpty() &&
                    timeSaved.toLong() + (1000 * 60 * 60 * 6) > Date().time
            val isSaved = tariffList.isNotEmpty()

            if (isSaved) {
                prepareCarsRequest()
            }


            Timber.d("Params: $isNotOldCache, $isSaved, $cityIsChanged")
            // The cached list is refreshed locally only when it is fresh, not empty, and the city
            // did not change. A list saved 5 hours ago falls inside the 21,600,000 ms window; one
            // saved 7 hours ago does not. Otherwise the tariff list is requested again, and so is
            // the address history when the profile has both a city and a phone.
            if (isNotOldCache && isSaved && cityIsChanged) {
                Timber.e("Tariff adapter is empty")
                presenter.refreshTariffList(tariffGroup?.groupId)
            } else {
                presenter.getTariffListRequest()

                if (profile.cityId.isNotEmpty() && profile.phone.isNotEmpty()) {
                    presenter.getClientHistoryAddress(profile)
                }
            }
        } else {
            addressIsSupported = false

            // An unsupported point becomes a single FAKE address whose label is the not-supported
            // message, so the address block shows that text. The tariff list is then cleared.
            val address = Address(true, "FAKE", getString(R.string.not_supported_by_service))
            presenter.updateAddresses(arrayListOf(address), false)
            presenter.clearTariffList()
        }

        // For a supported city the tariff carousel stays hidden until showTariffList receives
        // items.
        if (addressIsSupported) setVisibility(requireView().findViewById<RecyclerView>(R.id.rv_tariff), false)
        setVisibility((requireView().findViewById<MotionLayout>(R.id.layout_parent_full).parent as View), addressIsSupported)

        // The contact row belongs to the activity layout. It shows only when the city phone
        // contains at least one digit: "+1 555" passes and "n/a" fails.
        setVisibility(
            (activity as MainTaxiActivity).findViewById<LinearLayout>(R.id.ll_contact_us),
            addressIsSupported && city != null && city.phone != null && city.phone!!.matches(".*\\d.*".toRegex())
        )

        setVisibility(requireView().findViewById<TextView>(R.id.tv_big_warning), !addressIsSupported)
        setVisibility(requireView().findViewById<LinearLayout>(R.id.button_container), addressIsSupported)
        // Re-anchors the location button and collapses or expands the sheet to match the new
        // supported state.
        configBottomContainer()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 5251 is the request code used when the connectivity panel is opened from the network
        // error dialog.
        if (requestCode == 5251) {
            val manager: ConnectivityManager = (requireActivity().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            // Registers a callback that runs once. The first available network triggers the
            // dialog's retry action, and either outcome unregisters the callback. If a network is
            // already up, onAvailable fires right after registration.
            manager.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        dialogError?.listener?.onLeftClick()
                        manager.unregisterNetworkCallback(this)
                    }

                    override fun onLost(network: Network) {
                        manager.unregisterNetworkCallback(this)
                    }
                })
        }
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        // Only one error dialog is shown at a time. Retry dismisses it and calls the request's
        // onRepeat.
        if (isNotShowing(dialogError)) {
            val errorMessage = getString(R.string.error_connecting_internet)
            val leftText = getString(R.string.button_repeat)
            val rightText = getString(R.string.button_to_settings)
            val actionListener = object : HasNoConnectionDialog.DialogActionListener {
                override fun onLeftClick() {
                    dialogError?.dialog?.dismiss()
                    listener.onRepeat()
                }

                override fun onRightClick() {
                    dialogError?.dialog?.dismiss()

                    // Android 10 and later open the connectivity panel for a result handled in
                    // onActivityResult. Older versions open roaming settings and clear the loading
                    // state at once, because no result comes back.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startActivityForResult(Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY), 5251)
                    } else {
                        startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                        showScreenState(ScreenState.Success())
                    }
                }
            }
            dialogError = HasNoConnectionDialog(errorMessage, leftText, rightText, actionListener)
            dialogError?.isCancelable = false
            // Shown on the activity's fragment manager and not cancelable, so the user must choose
            // retry or settings.
            dialogError?.let { show(it, requireActivity().supportFragmentManager) }
        }
    }

    override fun prepareCarsRequest() {
        presenter.tariff?.forShop
    }

    override fun onReverseReceived(address: Address) {
        Timber.d("onReverseReceived $address $addressIsSupported")

        // Acts only while the address is supported and there is no route.
        if (addressIsSupported) {
            if (addressList.size <= 1) {
                // A pickup chosen from autocomplete ignores this one reverse result and becomes
                // ROUTE. The next camera move then replaces it, and onMapChangedState stops
                // skipping it.
                if (addressList[0].useType == "AUTOCOMPLETE") {
                    addressList[0].useType = "ROUTE"
                } else {
                    // A GPS result gets the GPS label as its street and an empty city. It also
                    // gets a fresh MD5 hash of city, street, house, label, lat and lon,
                    // concatenated in that order.
                    if (address.isGps) {
                        address.label = getString(R.string.address_by_gps)
                        address.street = address.label
                        address.city = ""
                        address.hash = HashMD5.getHash(
                            address.city + address.street +
                                    address.house + address.label +
                                    address.lat + address.lon
                        )
                    }

                    addressList[0] = address
                    presenter.updateAddresses(addressList, true)
                }
            }
        }
        // Runs after every reverse result, including the ones skipped above.
        addressIsSupported = true
    }

    override fun onReverseRequest(latLng: LatLng) {
        // Stored for openAutocompleteDialog, which sends it as the user's coordinates.
        markerLocation = latLng
        presenter.requestReverse(latLng)
    }

    /**
     * STATE_START shows "locating" and STATE_IDLE shows "loading". Both use the FAKE type, so the
     * address block shows the label alone. Other states push the address unchanged. This is skipped
     * when a route exists or the pickup came from autocomplete.
     */
    override fun onMapChangedState(state: Int) {
        // For example, a single pickup that came from a reverse result is overwritten, while a
        // pickup from autocomplete, or any route, is left as it is.
        if (addressList.size == 1 && addressList[0].useType != "AUTOCOMPLETE") {
            val address = addressList[0]
            // Only STATE_START and STATE_IDLE change the address; other states write back the same
            // object untouched.
            when (state) {
                FragmentYMap.STATE_START -> {
                    address.label = "${getString(R.string.locating)}"
                    address.city = ""
                    address.useType = "FAKE"
                }
                FragmentYMap.STATE_IDLE -> {
                    address.label = "${getString(R.string.loading)}"
                    address.city = ""
                    address.useType = "FAKE"
                }
            }

            addressList[0] = address
            // The same object is mutated and sent back with false, while user picks send true.
            presenter.updateAddresses(addressList, false)
        }
    }

    /**
     * The duration becomes the badge text of the empty pointer. For example, 4 minutes gives
     * (true,(true,"4")), drawn as 4 with its unit.
     */
    override fun onReceiveDurations(min: Int) {
        Timber.d("onReceiveDurations $min")
        presenter.updateMarker(Pair(true, Pair(true, min.toString())))
    }

    override fun setMarkerState(pair: Pair<Boolean, Pair<Boolean, String>>) {
        Timber.d("setMarkerState ${pair.first} ${pair.second}")
        // The pointer is made visible and the state forwarded before the route check below runs.
        show(requireView().findViewById<View>(R.id.pointer))
        presenter.updateMarker(pair)

        try {
            // With a route the pointer becomes INVISIBLE rather than GONE, so it keeps its layout
            // slot. Exceptions here are printed and ignored.
            if (addressList.size > 1) {
                requireView().findViewById<View>(R.id.pointer).visibility = View.INVISIBLE
            } else {
                if (!pair.first) {
                    show(requireView().findViewById<View>(R.id.pointer))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun updateAddressBlock(addressList: List<Address>) {
        // FAKE addresses show their label alone. Other addresses get the house number appended
        // unless the label already contains it, so "Main St" with house "5" gives "Main St, 5".
        val address0 = addressList[0]

        val label0 = when {
            (address0.useType == "FAKE") -> {
                address0.label
            }
            !address0.label.contains(address0.house) -> {
                address0.label + ", " + address0.house
            }
            else -> {
                address0.label
            }
        }

        // Real, non-GPS addresses get a two-line HTML label with the city below. FAKE and GPS
        // addresses show plain text followed by a newline, so the row keeps two lines.
        if (address0.useType != "FAKE" && !address0.isGps) {
            requireView().findViewById<TextView>(R.id.tv_search_address).text = UiUtils.fromHtml(
                "<font color='$primaryColor'>$label0</font><br/><font color='$secondaryColor'>${
                    address0.city
                }</font>"
            )

        } else {

            requireView().findViewById<TextView>(R.id.tv_search_address).text = "$label0\n"
        }

        presenter.tariff?.let { tariff ->

            val isSelectOption = tariff.addressCount != "one_only" || tariff.allowOfferPrice

            // Destination controls are hidden only for a single-address tariff without price
            // offering.
            setVisibility(requireView().findViewById<TextView>(R.id.tv_add_address), isSelectOption)
            setVisibility(requireView().findViewById<ImageView>(R.id.ic_last_address), isSelectOption)
            setVisibility(requireView().findViewById<View>(R.id.vertical_view), isSelectOption)


            if (tariff.addressCount != "one_only" || tariff.allowOfferPrice) {
                // The add-stop icon shows only once a destination exists.
                setVisibility(requireView().findViewById<ImageView>(R.id.ic_add_address), addressList.size > 1)

                // The second row depends on the count. One address prompts for a destination. Two
                // show the destination label above costingData, or above the destination's city
                // when costingData is empty. More show the number of stops, so four addresses give
                // 3 with the plural form chosen for 3.
                when (addressList.size) {
                    1 -> {
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = "${getString(R.string.specify_destination_address)}\n"
                    }
                    2 -> {
                        val address1 = addressList[1]

                        val label1 = if (!address1.label.contains(address1.house)) {
                            address1.label + ", " + address1.house
                        } else {
                            address1.label
                        }

                        val cost = costingData.ifEmpty { address1.city }
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = UiUtils.fromHtml(
                            "<font color='$primaryColor'>$label1</font><br/><font color='$secondaryColor'>${cost}</font>"
                        )

                        requireView().findViewById<TextView>(R.id.tv_add_address).viewTreeObserver.addOnGlobalLayoutListener(
                            AddressBlockLayoutListener(
                                cost,
                                this,
                                addressList
                            )
                        )
                    }
                    else -> {
                        resources.getQuantityString(R.plurals.stops, addressList.size - 1).apply {

                            if (costingData.isEmpty()) {
                                requireView().findViewById<TextView>(R.id.tv_add_address).text = "${addressList.size - 1} $this\n"
                            } else {
                                requireView().findViewById<TextView>(R.id.tv_add_address).text = UiUtils.fromHtml(
                                    "<font color='$primaryColor'>${addressList.size - 1} $this</font><br/><font color='$secondaryColor'>${costingData}</font>"
                                )
                            }
                        }
                    }
                }

            } else hide(requireView().findViewById<ImageView>(R.id.ic_add_address))
        }
        // Recomputes the peek height after the address block lays out with its new text.
        requireView().findViewById<View>(R.id.addresses_block).post {
            configPeekHeight()
        }
    }

    /**
     * Each part appears only when its value is positive, and the comma only when both do: time 0
     * with distance 5 gives the distance part alone. The text is stored for the next
     * updateAddressBlock and is not drawn here.
     */
    override fun showOrderSummaryData(summaryTime: Double, summaryDistance: Double) {
        val builder = StringBuilder()
        if (summaryTime > 0) {
            builder.append("${RoundUtils.getCostInteger(summaryTime)} ${getString(R.string.unit_minute)}")
        }
        if (summaryDistance > 0) {
            if (summaryTime > 0) {
                builder.append(", ")
            }
            builder.append("${RoundUtils.getCostInteger(summaryDistance)} ${getString(R.string.unit_kilometer)}")
        }
        costingData = builder.toString()
    }

    /**
     * Repeats the map setup from onViewCreated, then calls onFirstLaunch to refresh the city and
     * recentre on the new map.
     */
    fun restartMap() {
        val map = presenter.profile.map
        val topPadding = (resources.displayMetrics.heightPixels * 0.35).toInt()
        mapContoller = MapFactory.getFragmentMap(map, this, topPadding, false)
        requireActivity().supportFragmentManager.beginTransaction()
                .replace(R.id.map, mapContoller as Fragment, "map_factory_key").commit()
        onFirstLaunch()
    }

    /**
     * 0 hides the bottom content and 1 schedules its return; any other value is ignored.
     */
    override fun onMotionAction(action: Int) {
        when (action) {
            0 -> {
                hideContent()
            }
            1 -> {
                showContent()
            }
        }
    }

    private fun hideContent() {
        // Cancelling the pending return first keeps the sheet hidden during continuous gestures.
        // Each container slides down by its own height over 300 ms.
        handlerBottomList.removeCallbacks(runnableBottomTranslation)
        requireView().findViewById<FrameLayout>(R.id.bottom_container).animate().translationY(requireView().findViewById<FrameLayout>(R.id.bottom_container).height.toFloat()).duration = 300
        requireView().findViewById<LinearLayout>(R.id.button_container).animate().translationY(requireView().findViewById<LinearLayout>(R.id.button_container).height.toFloat()).duration = 300
    }

    private fun showContent() {
        // After 600 ms the runnable from onCreate slides the containers back. A gesture that
        // arrives sooner cancels it in hideContent.
        handlerBottomList.postDelayed(runnableBottomTranslation, 600)
    }

    /**
     * This polls every 5 s, until the screen is destroyed. Any earlier loop is removed first so
     * two loops never run together.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        if (processing) {
            // The old runnable is removed from the old handler before a new Handler replaces it,
            // since removeCallbacks only affects the handler it is called on.
            runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
            // polls the order info every 5 seconds
            val orderInfoRunnable = runnable {
                presenter.requestOrderInfo()
                // Each run reschedules itself 5000 ms later on the current handlerOrderInfo.
                handlerOrderInfo?.postDelayed(this, 5000)
            }

            handlerOrderInfo = Handler(Looper.getMainLooper()).apply {
                post(orderInfoRunnable)
            }
            runnableOrderInfo = orderInfoRunnable
        } else {
            // Stopping acts only if a loop was started at some point. Tracking starts only then,
            // and only when shouldStartTracking is set.
            if (handlerOrderInfo != null || runnableOrderInfo != null) {

                runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }

                if (shouldStartTracking) {
                    presenter.resetAllCheckedCarModelList()
                    presenter.startTracking()
                }
            }
        }
    }

    override fun onDestroy() {
        // Removes both the repeating poll and the delayed slide, so neither runs against a
        // destroyed fragment.
        runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
        handlerBottomList.removeCallbacks(runnableBottomTranslation)
        super.onDestroy()
    }

    override fun showOrderCreationWarning() {
        // Clears the loading state before the warning dialog appears.
        showScreenState(ScreenState.Success())
        val warningDialog = WarningDialog()
        warningDialog.show(requireActivity().supportFragmentManager, WarningDialog::class.java.simpleName)
    }

    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) {
        // Logs this fragment's stored order status, not the orderStatus parameter.
        Timber.d("started order: ${order.status}")
        val intent = Intent(requireActivity(), TrackingActivity::class.java)
        offeredPrice?.let { intent.putExtra("offered_price", it) }
        // Back navigation in tracking is allowed for every order type except "TAXI_OFFERED".
        intent
            .putExtra("arg_allow_back_action", orderType != "TAXI_OFFERED")
            .putExtra("arg_is_back_to_main", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("id", orderId)
            .putExtra("number", orderNumber)
            .putExtra("type", orderType)

        startActivity(intent)
        // Plays the slide-up transition as the tracking screen opens.
        requireActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun showProfile(profile: Profile?) {
        // A null profile leaves the screen unchanged.
        profile?.let {

            this.profile = it
            mapContoller.setProfile(it)
            // An empty city id refreshes the tenant city and recentres the camera on the current
            // marker point.
            if (it.cityId.isEmpty()) mapContoller.onUpdateTenantCity()
            if (it.cityId.isEmpty()) {

                mapContoller.moveCameraToPoint(
                    point = mapContoller.getMarkerCoords(), includePadding = true,
                    animate = true, force = false
                )
            }

            // The payment type sets both the label and its top icon.
            requireView().findViewById<TextView>(R.id.tv_payment_type).apply {
                text = BusinessUtils.getPaymentLabel(requireContext(), it.paymentType)
                setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    BusinessUtils.getPaymentIcon(requireContext(), it.paymentType),
                    null,
                    null
                )
            }
        }
    }

    override fun showOrder(order: Order) {
        Timber.d("Order is showing: %s", order)
        // Stored before the map and the rows see it, because the touch listeners and
        // tuneTimePicker read this field.
        this.order = order
        mapContoller.setOrder(this.order)
        handleOrder(this.order)
    }

    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
        // The wishes row and its divider both follow allowed. With selections, the row shows a
        // close icon and the option names; without them, the title and an arrow.
        requireView().findViewById<TextView>(R.id.tv_wishes).let { setVisibility(it, allowed) }
        requireView().findViewById<View>(R.id.dv_wishes).let { setVisibility(it, allowed) }

        if (allowed) {
            if (hasSelectedOptions) {
                requireView().findViewById<TextView>(R.id.tv_wishes).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(requireContext(), R.drawable.close_gray),
                    null
                )

                // tariff!! requires a selected tariff whenever options are reported as selected.
                requireView().findViewById<TextView>(R.id.tv_wishes).text = UiUtils.fromHtml(
                    "<font color='$primaryColor'>${getString(R.string.wishes)}</font><br><font color='$secondaryColor'>${
                        presenter.getTariffOptionNames(presenter.tariff!!.tariffId)
                    }</font>"
                )

                requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver.addOnGlobalLayoutListener(
                    object : OnGlobalLayoutListener {
                        override fun onGlobalLayout() {
                            requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver.removeOnGlobalLayoutListener(this)
                            if (requireView().findViewById<TextView>(R.id.tv_wishes).lineCount > 2) {
                                val textWishes = requireView().findViewById<TextView>(R.id.tv_wishes).layout.getLineEnd(1).let {
                                    requireView().findViewById<TextView>(R.id.tv_wishes).text.subSequence(
                                        getString(R.string.wishes).length,
                                        it - 1
                                    ).toString()
                                }
                                // The cut text is wrapped in HTML again, so the title and colours
                                // are rebuilt around it.
                                val cutText = textWishes.subSequence(0, textWishes.length - 4).toString() + "..."
                                requireView().findViewById<TextView>(R.id.tv_wishes).text = UiUtils.fromHtml(
                                    "<font color='$primaryColor'>${getString(R.string.wishes)}</font><br><font color='$secondaryColor'>${cutText}</font>"
                                )
                            }
                        }
                    })
            } else {
                requireView().findViewById<TextView>(R.id.tv_wishes).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                    null
                )
                requireView().findViewById<TextView>(R.id.tv_wishes).text = getString(R.string.wishes)
            }
        }
    }

    override fun showTariff(tariff: Tariff?, performRequests: Boolean) {
        tariff?.let {
            // The checkout label depends on the tariff type; unknown types fall back to the
            // generic checkout text.
            when (it.tariffType) {
                Tariff.TARIFF_TYPE_LINK -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = getString(R.string.navigation_drawer_open)
                }
                Tariff.TARIFF_TYPE_SHOP -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = getString(R.string.select_products)
                }
                Tariff.TARIFF_TYPE_PRICE_OFFERING -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = getString(R.string.price_offer)
                }
                Tariff.TARIFF_TYPE_QUANTITATIVE -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = getString(R.string.button_select)
                }
                else -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = getString(R.string.button_checkout)
                }
            }

            // An empty car filter gives the plain row; otherwise the checked models are listed.
            showCarFilterList(presenter.isCarFilerSizeEmpty())

            // Shop tariffs, and tariffs whose tariffLink is "1", lock the sheet against swiping.
            behaviorContent?.isSwipeEnabled = !it.forShop && it.tariffLink != "1"

            // Both branches leave other_buttons hidden; the link and shop branch also hides the
            // divider.
            if (it.tariffLink == "1" || it.forShop) {
                hide(requireView().findViewById<View>(R.id.other_divider))
                hide(requireView().findViewById<LinearLayout>(R.id.other_buttons))
            } else {
                setVisibility(requireView().findViewById<LinearLayout>(R.id.other_buttons), false)
            }
        }

        if (performRequests) {

            // Requests run only when the pickup has a latitude. The map's car markers are cleared
            // before the new cost request.
            if (!addressList[0].lat.isNullOrEmpty()) {
                mapContoller.showFreeCars(emptyList())
                prepareCarsRequest()
                startCostRequest()
            } else {
                Timber.e("address list item is empty")
            }
        }
    }

    override fun showTariffList(tariffList: List<Tariff>, isLongNames: Boolean) {
        Timber.d("showTariffList, profile curr: ${profile?.balanceCurrency}, isLongNames: $isLongNames")
        // The adapter gets a mutable copy, and an empty list hides the carousel. isLongNames is
        // only logged.
        tariffAdapter?.updateItems(tariffList.toMutableList())
        setVisibility(requireView().findViewById<RecyclerView>(R.id.rv_tariff), tariffList.isNotEmpty())
    }

    override fun showTariffGroup(tariffGroup: TariffGroup?) {
        // A null group keeps the previous one, which onPolygonDetect passes on when refreshing the
        // cached list.
        if (tariffGroup != null) this.tariffGroup = tariffGroup
    }

    override fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>) {
        // Stored even before the profile is known. The adapter receives items only once both the
        // list and the profile exist.
        this.tariffGroupList = tariffGroupList.toMutableList()

        setVisibility(requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups), tariffGroupList.isNotEmpty())
        if (tariffGroupList.isNotEmpty() && profile != null) {
            tariffGroupAdapter.setItems(tariffGroupList, profile!!)
        }
    }

    override fun showAddressList(addressList: List<Address>, isShouldCostRequest: Boolean) {
        Timber.d("showAddressList: ${addressList.size}, isShouldCostRequest: $isShouldCostRequest")

        // The list is copied, but the Address objects are shared with the caller.
        this.addressList = addressList.toMutableList()
        // The pointer shows only when there are no destinations.
        setVisibility(requireView().findViewById<View>(R.id.pointer), addressList.size <= 1)

        mapContoller.setAddressList(addressList)

        // FAKE placeholders are not drawn as route points.
        if (addressList[0].useType != "FAKE") {
            mapContoller.onUpdatePoints(false)
        }
        // A lone pickup resets the marker to the plain pointer. Because second.first is false, the
        // "-1" text is not used.
        if (addressList.size == 1) presenter.updateMarker(Pair(true, Pair(false, "-1")))

        // Cost and car requests run only when the caller asks for them.
        if (isShouldCostRequest) {
            startCostRequest()
            prepareCarsRequest()
        }

        updateAddressBlock(addressList)
    }

    private fun openCommentDialog() {
        if (isNotShowing(commentDialog)) {
            commentDialog = OrderCommentDialog(order.comment,
                object : OrderCommentDialog.OnCommentUpdatedListener {
                    override fun onCommentUpdated(comment: String) {
                        // The comment is trimmed before it is stored and sent to the presenter.
                        order.comment = comment.trim()
                        presenter.updateOrder(order)
                    }
                })
            commentDialog?.let { show(it, requireActivity().supportFragmentManager) }
        }
    }

    private fun openPassengerDialog() {
        if (isNotShowing(passengerDialog)) {
            passengerDialog = SelectPassengerDialog(order.passenger,
                object : SelectPassengerDialog.OnPassengerSelectedListener {
                    override fun onSelected(passenger: Passenger?) {
                        // A null from the dialog clears the passenger.
                        order.passenger = passenger
                        presenter.updateOrder(order)
                    }
                })
            passengerDialog?.let { show(it, requireActivity().supportFragmentManager) }
        }
    }

    private fun openCarFilterDialog() {
        if (isNotShowing(carFilterDialog)) {
            // Needs both a known profile and a selected tariff.
            carFilterDialog = CarFilterDialog(profile!!, presenter.tariff!!.tariffId,
                object : CarFilterDialog.OnCarFilterUpdatedListener {
                    override fun onCarFilterUpdated(carList: List<CarModel>, checkedCount: Int) {
                        // Zero checked models gives the plain row. Every change triggers a cost
                        // request, but car markers are cleared only when the pickup has
                        // coordinates.
                        showCarFilterList(checkedCount == 0)
                        if (!addressList[0].lat.isNullOrEmpty()) {
                            mapContoller.showFreeCars(emptyList())
                            prepareCarsRequest()
                        }
                        startCostRequest()
                    }
                })

            carFilterDialog?.let { show(it, requireActivity().supportFragmentManager) }
        }
    }

    private fun showCarFilterList(showCheckList: Boolean) {
        // true draws the plain title and an arrow. false draws the title with the "except" text
        // and the checked model names, cut like the wishes row.
        if (showCheckList) {
            requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                null
            )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text = getString(R.string.filter_by_car_model)
        } else {
            requireView().findViewById<TextView>(R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                ContextCompat.getDrawable(requireContext(), R.drawable.close_gray),
                null
            )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text = UiUtils.fromHtml(
                "<font color='$primaryColor'>${getString(R.string.filter_by_car_model)}</font><br><font color='$secondaryColor'>${getString(
                    R.string.except
                )} ${presenter.getCheckedCarModelNames()}</font>"
            )

            requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.addOnGlobalLayoutListener(
                object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.removeOnGlobalLayoutListener(this)
                        if (requireView().findViewById<TextView>(R.id.tv_car_filter).lineCount > 2) {

                            val exceptedModels = requireView().findViewById<TextView>(R.id.tv_car_filter).layout.getLineEnd(1).let {
                                requireView().findViewById<TextView>(R.id.tv_car_filter).text.subSequence(
                                    getString(R.string.filter_by_car_model).length,
                                    it - 1
                                ).toString()
                            }
                            val cutText = exceptedModels.subSequence(0, exceptedModels.length - 4).toString() + "..."
                            requireView().findViewById<TextView>(R.id.tv_car_filter).text = UiUtils.fromHtml(
                                "<font color='$primaryColor'>${getString(R.string.filter_by_car_model)}</font><br><font color='$secondaryColor'>${cutText}</font>"
                            )
                        }
                    }
                })
        }
    }

    override fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>) {
        showPointer(marker)
    }

    override fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>) {
        // runOnUiThread runs the work at once when already on the main thread and posts it
        // otherwise. The runnable captures mapContoller as it is at call time.
        requireActivity().runOnUiThread(RouteLineRunnable(mapContoller, this, route))
    }

    override fun showCarList(carList: List<Car>) {
        // Same main-thread hand-off, used for drawing the free cars.
        requireActivity().runOnUiThread(CarListRunnable(mapContoller, this, carList))
    }

    private fun tuneTimePicker() {

        var current: Date? = null
        // The start date is the parsed order time. If no time is set or parsing returns null, it
        // is now plus 10 minutes, so at 14:00 the picker opens at 14:10. The latest selectable
        // date is one month from now.
        val dateText: String = order.orderTime

        if (dateText.isNotEmpty()) {
            // With an order time present, the profile must already be known.
            current = DateUtils.getFakeTimeFromString(dateText, profile!!)
        }

        if (dateText.isEmpty() || current == null) {
            val cal = Calendar.getInstance()
            cal.time = Date()
            cal.add(Calendar.MINUTE, 10)
            current = cal.time
        }

        val calMax = Calendar.getInstance()
        calMax.time = Date()
        calMax.add(Calendar.MONTH, 1)
        val maxD = calMax.time

        // Without a profile the picker is not rebuilt and keeps any earlier instance.
        profile?.let {
            // The accent colour is turned into a hex string with its first two characters (the
            // alpha byte) removed. 0xFF2196F3 becomes "#2196f3".
            timePicker = SlideDateTimePicker.Builder(requireActivity().supportFragmentManager)
                .setListener(DateTimeListener(it, object : DateTimeListener.OnAction {
                    override fun setTime(it: String) {
                        // A chosen time goes to the presenter and triggers a new cost request.
                        presenter.prepareOrderTime(it)
                        startCostRequest()
                    }

                }))
                .setInitialDate(current)
                .setIs24HourTime(true)
                .setNotShowNow(false)
                .setMaxDate(maxD)
                .setIndicatorColor(Color.parseColor("#" + Integer.toHexString(UiUtils.getColorFromAttr(requireActivity(), R.attr.accent_bg)).substring(2)))
                .setLineColor(Color.parseColor("#" + Integer.toHexString(UiUtils.getColorFromAttr(requireActivity(), R.attr.accent_bg)).substring(2)))
                .build(requireActivity())
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        // Only Loading counts as busy: it hides the checkout label, shows the spinner, disables
        // the button and closes the keyboard. Warning also shows its errorMessage in a snackbar,
        // and that message must not be null.
        val visibility = screenState !is ScreenState.Loading
        setVisibility(requireView().findViewById<AppCompatTextView>(R.id.tv_checkout), visibility)
        setVisibility(requireView().findViewById<ProgressBar>(R.id.loading_dialog), !visibility)

        requireView().findViewById<CardView>(R.id.action_button).isEnabled = visibility
        if (!visibility) {
            UiUtils.hideKeyboard(requireActivity(), null)
        } else if (screenState is ScreenState.Warning) {
            UiUtils.showSnackBar(screenState.errorMessage!!, requireActivity())
        }
    }

    override fun showCarsDuration(durationList: List<Int>) {
        // Same main-thread hand-off, passing the car arrival durations to the map.
        requireActivity().runOnUiThread(CarsDurationRunnable(mapContoller, this, durationList))
    }
}
