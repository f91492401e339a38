/*
 * Runs the main shop screen, which shows either a list of providers or the catalog of one provider
 * (when presenter.providerId is set) in a single grid (rv_content), above strips for banners,
 * sections and specializations, with a side drawer and a tappable delivery-address label. The Moxy
 * presenter owns the data lists and calls back through the MainProviderView methods, and most of
 * those callbacks end in updateContentList, which flattens the presenter's lists into one adapter
 * list. Location comes from the fused location client: the first fix after permission is granted
 * goes to presenter.locationSetup, while periodic updates between onStart and onStop only refresh
 * currentLocation. profile is lateinit and has to be set through initVars or showProfile before
 * banners, sections or nav items are built. A pair of scroll listeners keeps the checked section
 * chip in step with the content list, swapping in a one-shot listener while a section tap is being
 * handled.
 */
package com.cytetec.pro.ui.main.provider

import android.Manifest
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.cytetec.pro.R
import com.cytetec.pro.data.const_.AppConstants
import com.cytetec.pro.data.const_.BusinessConstants
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.shop.Specialization
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.ui.base.recyclerview.BaseItemsAdapter
import com.cytetec.pro.ui.base.recyclerview.OnItemClickListener
import com.cytetec.pro.ui.base.recyclerview.ViewHolderFactory
import com.cytetec.pro.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.cytetec.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.cytetec.pro.ui.dialog.news_read.NewsReaderDialog
import com.cytetec.pro.ui.login.LoginActivity
import com.cytetec.pro.ui.main.provider.list.single.ProviderBannerAdapter
import com.cytetec.pro.ui.main.provider.list.single.ProviderSectionAdapter
import com.cytetec.pro.ui.main.taxi.list.NavigationAdapter
import com.cytetec.pro.ui.orders.OrdersActivity
import com.cytetec.pro.ui.other.browse.BrowseActivity
import com.cytetec.pro.ui.other.coupons.CouponActivity
import com.cytetec.pro.ui.other.news.NewsActivity
import com.cytetec.pro.ui.other.referral.ReferralActivity
import com.cytetec.pro.ui.other.settings.SettingsActivity
import com.cytetec.pro.ui.own_addresses.OwnAddressActivity
import com.cytetec.pro.ui.payment.PaymentActivity
import com.cytetec.pro.ui.profile.ProfileActivity
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.ui.shop.product.ProductDialogFragment
import com.cytetec.pro.ui.tracking.TrackingActivity
import com.cytetec.pro.ui.tracking.detail_order.DetailOrderActivity
import com.cytetec.pro.ui.trips.TripsActivity
import com.cytetec.pro.ui.view.SideNavItem
import com.cytetec.pro.util.GlideApp
import com.cytetec.pro.util.LocationListenerMgr
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.DebouncingOnClickListener
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.dimBehind
import com.cytetec.pro.util.ui.hide
import com.cytetec.pro.util.ui.setVisibility
import com.cytetec.pro.util.ui.show as showView

import moxy.ktx.MoxyKtxDelegate

import org.koin.android.ext.android.getKoin

class MainProviderActivity : MvpLocalizedCompatActivity(), MainProviderView {

    /**
     * Moxy keeps the presenter under this tag, so a recreated activity gets the stored presenter
     * back and the Koin lookup runs only when none is stored yet.
     */
    val presenter: MainProviderPresenter by MoxyKtxDelegate(
        mvpDelegate,
        MainProviderPresenter::class.java.name + ".presenter"
    ) {
        getKoin().get<MainProviderPresenter>()
    }

    /**
     * Created in showCatalogView and dereferenced with !! in showProductList and in section taps,
     * so showCatalogView has to run before either of them.
     */
    private var onScrollListener: RecyclerView.OnScrollListener? = null
    /**
     * One-shot listener that, once the content list next goes idle, removes itself and re-attaches
     * onScrollListener.
     */
    private var onScrollListenerOnSection: RecyclerView.OnScrollListener? = null
    /**
     * Null until showCatalogView, so section updates made before then are dropped by the safe
     * calls.
     */
    private var providerSectionAdapter: ProviderSectionAdapter? = null
    private var specializationAdapter: BaseItemsAdapter? = null
    private var bannerAdapter: ProviderBannerAdapter? = null
    /**
     * The one adapter for rv_content; updateContentList replaces its items wholesale and the
     * grid's span lookup reads its view types.
     */
    var contentAdapter: BaseItemsAdapter? = null
    /**
     * Starts with presenter.spanCount columns; configContentSpanSize can change that later.
     */
    private var layoutManagerContent: GridLayoutManager? = null
    /**
     * Serves the content list; its target position is overwritten before each use.
     */
    private var smoothProductScroller: RecyclerView.SmoothScroller? = null
    lateinit var profile: Profile

    /**
     * Not read in this class.
     */
    var shopSelectionDialog: AddressShopSelectionDialog? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Last known position, written by the first fix, by locationCallback and by
     * showCurrentLocation; openAutocompleteDialog and specialization taps skip their requests
     * while it is null.
     */
    var currentLocation: LatLng? = null

    /**
     * Mirrors the list last given to contentAdapter; onStart finds product rows in it with
     * indexOf, so the two have to describe the same rows.
     */
    private var contentList: MutableList<IHasId> = mutableListOf()

    /**
     * Kept so a second banner tap does not open another reader while one is still added.
     */
    var newsReaderDialog: NewsReaderDialog? = null

    /**
     * Time in ms of the last back press outside the drawer; starting at 0 means the first press
     * only shows the exit hint.
     */
    private var backPressed: Long = 0
    var dialogProduct: ProductDialogFragment? = null

    /**
     * A tap on a drawer row goes to closeDrawer, which closes the drawer and opens the screen for
     * the row's id.
     */
    private val sideNavAdapter: NavigationAdapter = NavigationAdapter(object : NavigationAdapter.OnClickListener {
        override fun onClick(item: SideNavItem) {
            closeDrawer(item)
        }
    })

    // Tapping the address label opens the address picker
    private val touchListener = MainProviderActivityTouchListener(this)

    /**
     * Asks for high-accuracy fixes every 5000 ms; the request is made only in onStart or right
     * after the permission grant.
     */
    private var locationRequest: LocationRequest = LocationRequest.create().apply {
        interval = 5000
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    /**
     * Copies each non-null fix in the batch into currentLocation, so the last one wins; unlike the
     * first fix it does not call presenter.locationSetup.
     */
    private var locationCallback: LocationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            for (location in locationResult.locations) {
                if (location != null) {
                    currentLocation = LatLng(location.latitude, location.longitude)
                }
            }
        }
    }

    /**
     * The order matters: the layout must be inflated before any findViewById, and the grid and
     * adapter are wired before the location flow, whose results end up refilling them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_provider)
        // SNAP_TO_START scrolls the target row to the top of the list rather than only far enough
        // to make it visible.
        smoothProductScroller = object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference(): Int {
                return SNAP_TO_START
            }
        }
        // The cart button opens the shop screen on its cart tab for this provider (providerId may
        // be null) with no transition animation.
        findViewById<CardView>(R.id.action_button).setOnClickListener {
            val intent = Intent(this, ShopRootActivity::class.java)
                .putExtra("shop_screen_type", R.id.nav_cart)
                .putExtra("shop_screen_caller", "shop_screen_caller_provider")
                .putExtra("provider_id", presenter.providerId)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
        setupWindow()
        configRecyclerView()
        configContent()

        // The shimmer stands in for the address until the first showAddress call stops it.
        findViewById<ShimmerFrameLayout>(R.id.shimmer).startShimmerAnimation()

        // This only asks the user to turn on location services; the permission and fix steps below
        // run either way.
        if (!LocationListenerMgr.isLocationEnabled(this)) {
            showGPSDisabledAlertToUser()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Without a client there is nothing to ask, so the permission request and the first fix
        // are both skipped.
        if (fusedLocationClient == null) {
            return
        }
        // Without the fine-location permission the request is made and the flow continues in
        // onRequestPermissionsResult under the same request code 5702.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this, AppConstants.LOCATION_PERMISSIONS, 5702
            )
        } else {
            // With the permission already held, a fresh fix is passed to the presenter with true
            // as its second argument, the same call made after a later grant.
            getLastLocationIfApiAvailable().addOnSuccessListener { location ->
                if (location != null) {
                    val coord = LatLng(location.latitude, location.longitude)
                    presenter.locationSetup(coord, true)
                    currentLocation = coord
                }
            }
        }
    }

    /**
     * Rows that span the full width still ask for presenter.spanCount columns, so this value and
     * presenter.spanCount need to agree, or GridLayoutManager rejects rows wider than the grid.
     */
    override fun configContentSpanSize(spanSize: Int) {
        layoutManagerContent?.spanCount = spanSize
    }

    private fun configRecyclerView() {
        // Banner spacing: the first banner gets a medium left and small right margin, the last a
        // medium right margin, the rest a small right margin; with three banners position 2 equals
        // size − 1 and takes the medium end margin, while a single banner takes only the
        // first-item margins.
        findViewById<RecyclerView>(R.id.rv_banner).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                    outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_s)
                } else if (parent.getChildAdapterPosition(view) == presenter.bannerList.size - 1) {
                    outRect.right = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                } else {
                    outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_s)
                }
            }
        })

        // Same pattern for the section strip, except that the last chip ends with space_medium_s
        // instead of space_medium_ml.
        findViewById<RecyclerView>(R.id.rv_section).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                    outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_s)
                } else if (parent.getChildAdapterPosition(view) == presenter.sectionList.size - 1) {
                    outRect.right = resources.getDimensionPixelSize(R.dimen.space_medium_s)
                } else {
                    outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_s)
                }
            }
        })

        // Built once with the span count the presenter holds at this point.
        layoutManagerContent = GridLayoutManager(this, presenter.spanCount)

        // Products, large sections, specializations and any unlisted type take one column; section
        // titles, news, provider cards and full-span titles take presenter.spanCount columns, so
        // with a count of 2 two products share a row while a news item fills one.
        layoutManagerContent!!.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (val viewType = contentAdapter?.getItemViewType(position)) {
                    ViewHolderFactory.VHOLDER_SECTION_LARGE, ViewHolderFactory.VHOLDER_PRODUCT -> 1
                    ViewHolderFactory.VHOLDER_PRODUCT_SECTION_TITLE -> {
                        presenter.spanCount
                    }
                    ViewHolderFactory.VHOLDER_SPECIALIZATION -> {
                        1
                    }
                    ViewHolderFactory.VHOLDER_NEWS, ViewHolderFactory.VHOLDER_PROVIDER,
                    ViewHolderFactory.VHOLDER_TITLE -> {
                        presenter.spanCount
                    }
                    else -> {
                        1
                    }
                }
            }
        }

        findViewById<RecyclerView>(R.id.rv_content).let {
            it.layoutManager = layoutManagerContent
            // Keeps up to 10 spare product holders instead of RecyclerView's default of 5 per
            // type, since product rows are the most numerous.
            it.recycledViewPool.setMaxRecycledViews(ViewHolderFactory.VHOLDER_PRODUCT, 10)
        }

        // Extends DividerItemDecoration but, with onDraw empty, only its offsets take effect.
        findViewById<RecyclerView>(R.id.rv_content).addItemDecoration(object : DividerItemDecoration(
            this, DividerItemDecoration.VERTICAL
        ) {

            override fun getItemOffsets(
                outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State
            ) {
                val position = parent.getChildAdapterPosition(view)
                // A view that is being removed has no adapter position, so no offsets are set for
                // it.
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val type = parent.adapter?.getItemViewType(position)
                val spaceSmallMs = resources.getDimensionPixelSize(R.dimen.space_small_ms)
                val spaceSmallS = resources.getDimensionPixelSize(R.dimen.space_small_s)
                val spaceSmallL = resources.getDimensionPixelSize(R.dimen.space_small_l)
                val spaceMediumS = resources.getDimensionPixelSize(R.dimen.space_medium_s)
                val spaceMediumM = resources.getDimensionPixelSize(R.dimen.space_medium_m)
                val spaceMediumMl = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                val spaceMediumXl = resources.getDimensionPixelSize(R.dimen.space_medium_xl)
                when (type) {
                    ViewHolderFactory.VHOLDER_SECTION_LARGE -> {
                        // Large sections are spaced as if in three columns whatever the grid's
                        // span count is: span index 0 gets a medium left edge, index 2 a medium
                        // right edge, and the middle one small gaps on both sides.
                        if (layoutManagerContent?.spanSizeLookup?.getSpanIndex(position, 3) == 0) {
                            outRect.left = spaceMediumM
                        } else if (layoutManagerContent?.spanSizeLookup?.getSpanIndex(position, 3) == 2) {
                            outRect.right = spaceMediumM
                        } else {
                            outRect.left = spaceSmallS
                            outRect.right = spaceSmallS
                        }
                    }
                    ViewHolderFactory.VHOLDER_PRODUCT -> {
                        // Products are spaced as two columns: the left one gets a medium outer and
                        // small inner margin, the right one the mirror, so two neighbours are 2 ×
                        // space_small_ms apart.
                        if (layoutManagerContent?.spanSizeLookup?.getSpanIndex(position, 2) == 0) {
                            outRect.left = spaceMediumS
                            outRect.right = spaceSmallMs
                        } else {
                            outRect.left = spaceSmallMs
                            outRect.right = spaceMediumS
                        }
                    }
                    ViewHolderFactory.VHOLDER_TITLE -> {
                        outRect.left = spaceMediumMl
                        outRect.right = spaceMediumMl
                    }
                    ViewHolderFactory.VHOLDER_PRODUCT_SECTION_TITLE -> {
                        outRect.left = spaceMediumS
                        outRect.right = spaceMediumS
                    }
                    // News and provider cards are the only types that also get top and bottom
                    // spacing.
                    ViewHolderFactory.VHOLDER_NEWS -> {
                        outRect.top = spaceSmallL
                        outRect.bottom = spaceSmallL
                        outRect.left = spaceMediumXl
                        outRect.right = spaceMediumXl
                    }
                    ViewHolderFactory.VHOLDER_PROVIDER -> {
                        outRect.top = spaceSmallL
                        outRect.bottom = spaceSmallL
                        outRect.left = spaceMediumM
                        outRect.right = spaceMediumM
                    }
                }
            }

            // Only offsets are applied; no divider is drawn
            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            }
        })
    }

    /**
     * currentLocation is copied to a local so it cannot change while the bundle is built; with no
     * location known yet nothing opens.
     */
    fun openAutocompleteDialog(label: String) {
        val currentLocation = currentLocation
        if (currentLocation != null) {
            val bundle = Bundle()
            // Coordinates travel as a two-string list, latitude first, then longitude.
            bundle.putStringArrayList(
                "user_coords_key",
                arrayListOf(currentLocation.latitude.toString(), currentLocation.longitude.toString())
            )
            bundle.putString("point_label_key", label)
            bundle.putInt("point_num_key", 0)
            bundle.putBoolean("show_current_location", true)
            bundle.putBoolean("show_map_selection", true)
            val autocompleteDialog = AutocompleteDialog.newInstance(bundle)
            // The listener gets the same location, dialog and label the dialog was opened with.
            autocompleteDialog.setListener(AutocompleteAddressListener(currentLocation, autocompleteDialog, this, label))
            autocompleteDialog.show(supportFragmentManager)
        }
    }

    /**
     * Only a successful result under request code 2461 is handled; an address in another city sets
     * cityIdWasChanged, which also makes onStart skip its order and address check, and reloads
     * data for that location, while one in the same city just becomes the delivery address.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                2461 -> {
                    data?.extras?.getParcelable<Address>("selected_address")?.let { point ->
                        if (presenter.checkIfAddressInDifferentCity(point.location)) {
                            presenter.cityIdWasChanged = true
                            presenter.locationSetup(point.location, false)
                        } else {
                            presenter.setAddress(point, "delivery")
                        }
                    }
                }
            }
        }
    }

    /**
     * No-op until configBanners creates bannerAdapter; an empty list collapses the app bar, with
     * animation, so no empty banner area stays open.
     */
    override fun showBannerList(newsList: List<News>) {
        bannerAdapter?.setItems(newsList, profile)
        if (newsList.isEmpty()) {
            findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(false, true)
        }
    }

    /**
     * The argument is not used: updateContentList reads presenter.providerList instead.
     */
    override fun showProviderList(provideList: List<Pair<Provider, ProviderAddress>>) {
        updateContentList()
    }

    override fun showSpecializationList(specializationList: List<IHasId>) {
        specializationAdapter?.setItem(specializationList.toMutableList())
    }

    /**
     * On the provider-list screen the sections fill the strip; inside a provider they become rows
     * of the content list under the menu title.
     */
    override fun showSectionList(sectionList: List<Section>) {
        presenter.sectionList = sectionList.toMutableList()

        if (presenter.providerId == null) {
            providerSectionAdapter?.setItems(sectionList, profile)
        } else {
            updateContentList()
        }
    }

    /**
     * The strip is refreshed only when there is more than one section, and the first section
     * becomes the selected one when none is selected yet.
     */
    override fun showProductList(sectionList: List<Section>, products: List<IHasId>) {
        presenter.sectionList = sectionList.toMutableList()
        if (sectionList.size > 1) {
            providerSectionAdapter?.setItems(sectionList, profile)
            providerSectionAdapter?.notifyDataSetChanged()
        }
        if (presenter.selectedCategoryId == null && sectionList.isNotEmpty()) {
            presenter.selectedCategoryId = sectionList[0].sectionId
        }
        // An empty section list shows a toast and leaves the content list as it was, products
        // included.
        if (sectionList.isEmpty()) {
            Toast.makeText(this, getString(R.string.empty_list), Toast.LENGTH_LONG).show()
        } else {
            presenter.productList.clear()
            presenter.productList.addAll(products)
            // Taken off first, so each category shown leaves it attached once
            findViewById<RecyclerView>(R.id.rv_content).removeOnScrollListener(onScrollListener!!)
            findViewById<RecyclerView>(R.id.rv_content).addOnScrollListener(onScrollListener!!)
            updateContentList()
        }
    }

    override fun showNewsList(newsList: List<News>) {
        presenter.newsList.clear()
        presenter.newsList.addAll(newsList)
        updateContentList()
    }

    /**
     * Rows are built in the order provider part, products, news; for example, a provider with
     * catalogType "section", two sections, three products and one news item gives menu title, 2
     * sections, 3 products, news title, 1 news item = 8 rows.
     */
    private fun updateContentList() {
        val providers: List<IHasId> = if (presenter.providerId != null) {
            // When presenter.provider is null, catalogType is null and String?.equals returns
            // false, so no menu block is added.
            if (presenter.sectionList.isNotEmpty() &&
                presenter.provider?.catalogType.equals("section")
            ) {
                val title = getString(R.string.menu)
                listOf(ViewHolderFactory.FullSpanTitle(title)) + presenter.sectionList
            } else {
                emptyList()
            }
        } else {
            presenter.providerList
        }
        val news: List<IHasId> = if (presenter.newsList.isNotEmpty()) {
            val title = getString(R.string.news)
            listOf(ViewHolderFactory.FullSpanTitle(title)) + presenter.newsList
        } else {
            emptyList()
        }
        contentList = (providers + presenter.productList + news).toMutableList()
        contentAdapter?.setItem(contentList)
        // Each rebuild scrolls smoothly back to the top and expands the app bar.
        scrollToPosition(0)
    }

    /**
     * An empty grantResults, as when the request is cancelled, leads to no call at all, not even
     * the fallback locationSetup(null, false); only the first result is checked.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5702) {
            if (grantResults.isNotEmpty()) {
                val permissionAccessCoarseLocationApproved = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (permissionAccessCoarseLocationApproved) {
                    // When the first entry is granted but fine location is still not held, this
                    // returns without starting updates or calling the presenter.
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        return
                    }
                    // onStart ran before the grant, so the updates start here
                    fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
                    // Same first-fix handling as in onCreate.
                    getLastLocationIfApiAvailable().addOnSuccessListener { location ->
                        if (location != null) {
                            val coord = LatLng(location.latitude, location.longitude)
                            presenter.locationSetup(coord, true)
                            currentLocation = coord
                        }
                    }
                } else {
                    // A refusal still lets the presenter continue, with no coordinate.
                    presenter.locationSetup(null, false)
                }
            }
        }
    }

    /**
     * Wires the drawer, opens it from the menu button with debounced clicks, and rounds the
     * drawer's right corners.
     */
    private fun setupWindow() {
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(MainProviderActivityDrawerListener())
        findViewById<FloatingActionButton>(R.id.fab_menu).setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(view: View) {
                findViewById<DrawerLayout>(R.id.drawer_layout).open()
            }
        })
        val radius = resources.getDimension(R.dimen.space_medium_s)
        val navigationView: NavigationView = findViewById(R.id.nav_view)
        // The cast throws if the drawer background is not a MaterialShapeDrawable.
        val navigationViewBackground = navigationView.background as MaterialShapeDrawable
        val shapeAppearanceModelBuilder = navigationViewBackground.shapeAppearanceModel.toBuilder()
        // Only the right corners are rounded, with radius space_medium_s, since the drawer slides
        // in from the start edge.
        val shapeAppearanceModel = shapeAppearanceModelBuilder.setTopRightCorner(CornerFamily.ROUNDED, radius)
            .setBottomRightCorner(CornerFamily.ROUNDED, radius)
            .build()
        navigationViewBackground.shapeAppearanceModel = shapeAppearanceModel
        findViewById<RecyclerView>(R.id.rv_side_nav_options)
            ?.layoutManager = LinearLayoutManager(this, LinearLayout.VERTICAL, false)
        findViewById<RecyclerView>(R.id.rv_side_nav_options)?.adapter = sideNavAdapter
    }

    /**
     * A non-empty label wins; otherwise the text is "street, house", for example "Main St, 5".
     */
    override fun showAddress(address: Point) {
        val addressStr = if (address.label.isNotEmpty()) {
            address.label
        } else {
            address.street + ", " + address.house
        }
        // Both minimum widths are cleared so the label takes the width of its text instead of the
        // size kept for the placeholder.
        findViewById<TextView>(R.id.tv_address).minWidth = 0
        findViewById<TextView>(R.id.tv_address).minimumWidth = 0
        findViewById<TextView>(R.id.tv_address).text = addressStr
        // Only the first call, while the shimmer still runs, removes the placeholder background,
        // adds the arrow and makes the label tappable; later calls only change the text.
        if (findViewById<ShimmerFrameLayout>(R.id.shimmer).isAnimationStarted) {
            findViewById<ShimmerFrameLayout>(R.id.shimmer).stopShimmerAnimation()
            findViewById<TextView>(R.id.tv_address).background = null
            findViewById<TextView>(R.id.tv_address).setOnTouchListener(touchListener)
            findViewById<TextView>(R.id.tv_address)
                .setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow_bottom, 0)
        }
    }

    /**
     * The numbers are the ids closeDrawer switches on; an unauthorized user with none of the three
     * prefs enabled gets 5 rows: payments, help, settings, invite and share.
     */
    private fun prepareNavItems(): MutableList<SideNavItem> {
        val items = ArrayList<SideNavItem>()
        if (preferencesHelper.isPrefEnabled("DISPLAY_TRIPS")) {
            val tripsTitle = resources.getString(R.string.menu_trips)
            items.add(SideNavItem(4, tripsTitle, ""))
        }
        if (preferencesHelper.isPrefEnabled("DISPLAY_CARGO_TRIPS")) {
            val tripsCargoTitle = resources.getString(R.string.menu_trips_cargo)
            items.add(SideNavItem(14, tripsCargoTitle, ""))
        }
        val paymentsTitle = resources.getString(R.string.menu_payment_title)
        // The payment row shows a subtitle built from profile.paymentType, which is why the list
        // is rebuilt when the profile changes.
        items.add(SideNavItem(1, paymentsTitle, BusinessUtils.getPaymentLabel(this, profile.paymentType)))
        if (profile.authorized) {
            val ordersTitle = resources.getString(R.string.menu_my_orders_title)
            items.add(SideNavItem(3, ordersTitle, ""))
            val addressesTitle = resources.getString(R.string.menu_my_addresses_title)
            items.add(SideNavItem(2, addressesTitle, ""))
        }
        if (profile.authorized) {
            val couponsTitle = resources.getString(R.string.menu_coupons)
            items.add(SideNavItem(8, couponsTitle, ""))
        }
        if (preferencesHelper.isPrefEnabled("DISPLAY_NEWS")) {
            val newsTitle = resources.getString(R.string.news_and_promotions)
            items.add(SideNavItem(13, newsTitle, ""))
        }
        val helpTitle = resources.getString(R.string.menu_help)
        items.add(SideNavItem(7, helpTitle, ""))
        val settingsTitle = resources.getString(R.string.menu_options_title)
        items.add(SideNavItem(5, settingsTitle, ""))
        items.add(SideNavItem(11, resources.getString(R.string.menu_invite), ""))
        items.add(SideNavItem(12, resources.getString(R.string.share_with_friends), ""))
        return items
    }

    /**
     * The drawer closes first; an id with no branch only closes it, and every path ends with the
     * transition animation turned off.
     */
    fun closeDrawer(item: SideNavItem) {
        findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
        when (item.id) {
            4 -> {
              startActivity(Intent(this, TripsActivity::class.java))
            }
            1 -> {
                startActivity(Intent(this, PaymentActivity::class.java))
            }
            3 -> {
                startActivity(Intent(this, OrdersActivity::class.java))
            }
            2 -> {
                val intent = Intent(this, OwnAddressActivity::class.java)
                startActivity(intent)
            }
            13 -> {
                startActivity(Intent(this, NewsActivity::class.java))
            }
            7 -> {
                val intent =
                    Intent(this, BrowseActivity::class.java)
                        .putExtra("type", "ABOUT")
                        .putExtra("title", getString(R.string.menu_help))
                startActivity(intent)
            }
            5 -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            8 -> {
                startActivity(Intent(this, CouponActivity::class.java))
            }
            11 -> {
                val intent = Intent(this, ReferralActivity::class.java)
                startActivity(intent)
            }
            // Sends a plain-text share through a chooser, with the app name as subject and the
            // share text plus a fixed second line as body.
            12 -> {
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                val shareBody = getString(R.string.app_share_text) + "\n" +
                    "https://play.google.com/store/apps/details?id=com.cytetec.pro"
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
                startActivity(Intent.createChooser(sharingIntent, getString(R.string.select_application)))
            }
            9 -> {
                val intent = Intent(this, BrowseActivity::class.java)
                    .putExtra("type", "BUILDER")
                    .putExtra("title", "Отсутствует")
                startActivity(intent)
            }
            // Same screen as id 4, with is_cargo set to true.
            14 -> {
                startActivity(Intent(this, TripsActivity::class.java).putExtra("is_cargo", true))
            }
        }
        overridePendingTransition(0, 0)
    }


    /**
     * The popup is neither focusable nor outside-touchable, so it stays under the address area
     * until its close button is pressed.
     */
    override fun displayPopupWindow() {
        val popupWindow = PopupWindow(this)
        val popupView = layoutInflater.inflate(R.layout.popup_shop_address_not_supported, null)
        popupView.findViewById<CardView>(R.id.popup_card_view).alpha = 0.9f
        popupView.findViewById<Button>(R.id.btn_close).setOnClickListener(PopupWindowDismissListener(popupWindow))
        popupWindow.contentView = popupView
        popupWindow.height = ViewGroup.LayoutParams.WRAP_CONTENT
        popupWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
        popupWindow.isOutsideTouchable = false
        popupWindow.isFocusable = false
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Margins are set after showing because a view inflated with a null parent has no layout
        // params until the popup attaches it.
        popupWindow.showAsDropDown(findViewById<ShimmerFrameLayout>(R.id.shimmer))
        val margin = resources.getDimensionPixelSize(R.dimen.space_large_s)
        val params = popupWindow.contentView.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(margin, 0, margin, 0)
        popupWindow.contentView.layoutParams = params
        popupWindow.dimBehind()
    }

    /**
     * With the drawer open, back only closes it; otherwise two presses within 2000 ms send the
     * user to the home screen instead of finishing the activity: a press at 0 ms shows the hint,
     * and one at 1500 ms passes the check 0 + 2000 > 1500.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(GravityCompat.START)
        } else {
            if (backPressed + 2000 > System.currentTimeMillis()) {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addCategory(Intent.CATEGORY_HOME)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                Toast.makeText(this, getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT).show()
            }
            // Updated on every press, so the 2000 ms window is counted from the latest one.
            backPressed = System.currentTimeMillis()
        }
    }

    /**
     * The adapter starts with the empty contentList, and the cart bar is shown only when the cart
     * for the current tariff has items.
     */
    private fun configContent() {
        contentAdapter = BaseItemsAdapter(contentList, MainProviderActivityContentListener(this))
        findViewById<RecyclerView>(R.id.rv_content).adapter = contentAdapter
        if (presenter.tariffId != null) {
            findViewById<View>(R.id.bottom_container)
                .setVisibility(presenter.getCart(presenter.tariffId!!).isNotEmpty())
        }
    }

    /**
     * Reads presenter.bannerList and profile, so the presenter must have set the profile before
     * calling this.
     */
    override fun configBanners() {
        val adapter = ProviderBannerAdapter(
            this,
            presenter.bannerList,
            profile,
            object : ProviderBannerAdapter.ProviderBannerListener {
                override fun onItemClick(banner: News) {
                    // A new reader is made only when none exists or the last one is no longer
                    // added, so rapid taps open one reader.
                    if (newsReaderDialog == null || newsReaderDialog?.isAdded != true) {
                        newsReaderDialog = NewsReaderDialog()
                        val bundle = Bundle()
                        bundle.putString("news_id", banner.newsId)
                        newsReaderDialog?.arguments = bundle
                        newsReaderDialog?.show(supportFragmentManager)
                    }
                }
            })
        bannerAdapter = adapter
        findViewById<RecyclerView>(R.id.rv_banner).adapter = adapter
    }

    /**
     * A tap toggles the chip; a checked chip filters providers by its id, an unchecked one sends a
     * null filter.
     */
    override fun configSpecialization() {
        specializationAdapter = BaseItemsAdapter(
            presenter.specializationList,
            object : OnItemClickListener {
                override fun onItemClick(item: IHasId) {
                    val specialization = (item as Specialization).apply {
                        isChecked = !isChecked
                    }
                    var specId: String? = null
                    if (specialization.isChecked) {
                        specId = specialization.specializationId
                    }
                    // Without a known location no request is made, but the toggle and redraw below
                    // still happen.
                    currentLocation?.let { location ->
                        presenter.requestProviderList(
                            null,
                            specId,
                            Address(location)
                        )
                    }
                    specializationAdapter?.notifyItemChanged(presenter.specializationList.indexOf(item))
                }
            }
        )
        findViewById<RecyclerView>(R.id.rv_specialization).adapter = specializationAdapter
        findViewById<RecyclerView>(R.id.rv_specialization).showView()
    }

    /**
     * totalDy sums every vertical delta since this listener was created; previousDy holds the delta
     * from the previous event.
     */
    override fun showCatalogView() {
        var previousDy = 0
        var totalDy = 0
        // At the very top of the list during a drag or fling, the section named by the first
        // product row (a CategoryTitle) becomes the selected section again.
        onScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy != 0 && !findViewById<RecyclerView>(R.id.rv_content).canScrollVertically(-1) &&
                    recyclerView.scrollState > RecyclerView.SCROLL_STATE_IDLE && presenter.productList.firstOrNull() is CategoryTitle
                ) {
                    val sectionName = (presenter.productList[0] as CategoryTitle).text
                    val section = presenter.getSectionByName(sectionName)
                    if (presenter.sectionList.indexOf(section) != -1) {
                        val activeSection = presenter.sectionList[
                            presenter.sectionList.indexOf(
                                section
                            )
                        ]
                        // Returning to the first section also scrolls the strip back to its start.
                        if (presenter.sectionList.indexOf(section) == 0) {
                            scrollSection(0)
                        }
                        // Checks are rewritten only when the selection actually changes, while the
                        // presenter is told about the category on every qualifying event.
                        if (presenter.selectedCategoryId != activeSection.sectionId) {
                            for (item in presenter.sectionList) {
                                if (activeSection == item) {
                                    item.isChecked = true
                                } else {
                                    item.isChecked = false
                                }
                                presenter.updateSectionCheck(item)
                            }
                        }
                        presenter.onSelectCategory(activeSection.sectionId)
                        providerSectionAdapter?.notifyDataSetChanged()
                    }
                }
                // For example, scrolling down 300 px and then back up with deltas of −20 and then
                // −40 makes totalDy 0 with dy < −10 and previousDy < 0, so the app bar expands.
                totalDy += dy
                if (totalDy == 0) {
                    if (dy < -10 && previousDy < 0) {
                        findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true, true)
                    }
                }
                previousDy = dy
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            }
        }
        // Attached during a section tap; at the next idle state it removes itself and puts
        // onScrollListener back, removing it first so only one copy ends up attached.
        val onSmoothListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    recyclerView.removeOnScrollListener(this)
                    recyclerView.removeOnScrollListener(onScrollListener!!)
                    recyclerView.addOnScrollListener(onScrollListener!!)
                }
            }
        }
        onScrollListenerOnSection = onSmoothListener
        providerSectionAdapter = ProviderSectionAdapter(
            this,
            presenter.sectionList,
            ViewHolderFactory.VHOLDER_SECTION,
            profile,
            object : ProviderSectionAdapter.ProviderSectionListener {
                // Centers the tapped chip: offset = strip width / 2 − chip width / 2, so in a 1080
                // px strip a 200 px chip gets offset 440 and its center lands at 540.
                override fun onItemClick(item: Section) {
                    try {
                        val recyclerView: RecyclerView = findViewById(R.id.rv_section)
                        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                        val selectedView = layoutManager.findViewByPosition(
                            presenter.sectionList.indexOf(
                                item
                            )
                        )
                        // A chip that is not laid out has no view, so the strip is not moved.
                        if (selectedView != null) {
                            val position = findViewById<RecyclerView>(R.id.rv_section)
                                .getChildPosition(selectedView)
                            val middle = findViewById<RecyclerView>(R.id.rv_section).width / 2
                            val viewMiddle = selectedView.width / 2
                            val offset = middle - viewMiddle
                            layoutManager.isSmoothScrollbarEnabled = true
                            layoutManager.scrollToPositionWithOffset(position, offset)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // The section sync is taken off and the one-shot listener put on, so scrolling
                    // until the list next goes idle does not run the top-of-list sync.
                    findViewById<RecyclerView>(R.id.rv_content).removeOnScrollListener(onScrollListener!!)
                    findViewById<RecyclerView>(R.id.rv_content).removeOnScrollListener(onScrollListenerOnSection!!)
                    findViewById<RecyclerView>(R.id.rv_content).addOnScrollListener(onScrollListenerOnSection!!)
                    if (presenter.selectedCategoryId != item.sectionId) {
                        for (section in presenter.sectionList) {
                            if (item == section) {
                                section.isChecked = true
                            } else {
                                section.isChecked = false
                            }
                            presenter.updateSectionCheck(section)
                        }
                    }
                    presenter.onSelectCategory(item.sectionId)
                    providerSectionAdapter?.notifyDataSetChanged()
                }
            }
        )
        findViewById<RecyclerView>(R.id.rv_section).showView()
        findViewById<RecyclerView>(R.id.rv_section).adapter = providerSectionAdapter
        // Asked for only after both adapters and the listener exist, since the results call
        // showProductList.
        presenter.requestProviderItems()
    }

    /**
     * Presenter lists are emptied in place, both strips are hidden and the banner area collapses;
     * the contentList field keeps its old rows until the next updateContentList.
     */
    override fun clearContentList() {
        presenter.specializationList.clear()
        findViewById<RecyclerView>(R.id.rv_section).hide()
        findViewById<RecyclerView>(R.id.rv_specialization).hide()
        presenter.providerList.clear()
        presenter.productList.clear()
        presenter.sectionList.clear()
        presenter.newsList.clear()
        showBannerList(listOf())
        contentAdapter?.setItem(ArrayList())
    }

    /**
     * The one shared scroller is retargeted and restarted, and position 0 also expands the app
     * bar.
     */
    private fun scrollToPosition(position: Int) {
        if (smoothProductScroller != null) {
            smoothProductScroller?.targetPosition = position
            layoutManagerContent?.startSmoothScroll(smoothProductScroller)
        }
        if (position == 0) {
            findViewById<AppBarLayout>(R.id.appBarLayout).setExpanded(true)
        }
    }

    // The screen is brought back with the caller's extras, which onStart reads.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * Profile changes are checked on every start; after a city change through the address picker
     * the order and address check is skipped, and without the intent extra the check runs.
     */
    override fun onStart() {
        super.onStart()
        presenter.checkProfileUpdates()
        if (!presenter.cityIdWasChanged) {
            presenter.checkOrderAndAddress(
                intent?.extras?.getBoolean(
                    "arg_checking_order_status_required",
                    true
                ) ?: true
            )
        }
        // Cart state may have changed on another screen, so the bar visibility and product counts
        // are synced here.
        if (presenter.tariffId != null) {
            val cart = presenter.getCart(presenter.tariffId!!)
            val cartEmpty = cart.isEmpty()
            findViewById<View>(R.id.bottom_container).visibility = if (!cartEmpty) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // With an empty cart every product count drops to 0, followed by a full refresh.
            if (cartEmpty) {
                for (item in presenter.productList) {
                    if (item is Product) {
                        item.count = 0
                        contentAdapter?.notifyItemChanged(contentList.indexOf(item))
                    }
                }
                contentAdapter?.notifyDataSetChanged()
            } else {
                // Otherwise each product found through the presenter gets the count from the cart,
                // and only its row is redrawn.
                for (cartProduct in presenter.cartList) {
                    val product = presenter.getProduct(cartProduct)
                    if (product != null) {
                        val index = presenter.productList.indexOf(product)
                        (presenter.productList[index] as Product).count = product.count
                        contentAdapter?.notifyItemChanged(contentList.indexOf(product))
                    }
                }
            }
        } else {
            // With no tariff there is no cart to show.
            findViewById<View>(R.id.bottom_container).hide()
        }
        // Updates start here, once the permission is held, and are removed in onStop, so location
        // is only tracked while the activity is visible.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
        ) {
            fusedLocationClient?.requestLocationUpdates(
                locationRequest,
                locationCallback, Looper.getMainLooper()
            )
        }
    }

    private fun scrollSection(position: Int) {
        // The strip gets a scroller of its own, so a scroll still running on the content list is
        // not taken over.
        val recyclerView: RecyclerView = findViewById(R.id.rv_section)
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        // The default snap preference only scrolls until the target is visible; position 0 returns
        // the strip to its start.
        layoutManager.startSmoothScroll(LinearSmoothScroller(this).apply { targetPosition = position })
    }

    /**
     * The dialog cannot be dismissed without a choice; OK opens the system location settings and
     * reject is handled by GpsDisabledCancelListener.
     */
    fun showGPSDisabledAlertToUser() {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder.setMessage(getString(R.string.determine_current_location_question))
            .setCancelable(false)
            .setPositiveButton(
                getString(R.string.button_ok),
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        val callGPSSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        startActivity(callGPSSettingIntent)
                    }
                }
            ).setNegativeButton(
                getString(R.string.button_reject),
                GpsDisabledCancelListener
            )
        val alert = alertDialogBuilder.create()
        alert.show()
    }

    /**
     * Same effect as showProfile: store the profile and rebuild the drawer and header.
     */
    override fun initVars(profile: Profile) {
        this.profile = profile
        handleProfile()
    }

    override fun showProfile(profile: Profile) {
        this.profile = profile
        handleProfile()
    }

    override fun showCurrentLocation(location: LatLng) {
        currentLocation = location
    }

    /**
     * Drawer rows are rebuilt on each call because they depend on authorization and payment type.
     */
    private fun handleProfile() {
        sideNavAdapter.setNavItemsData(prepareNavItems())
        if (profile.authorized) {
            GlideApp.with(this).load(Uri.parse(profile.photo))
                .placeholder(R.drawable.placeholder_profile).circleCrop()
                .into(findViewById<ImageView>(R.id.img_profile))

            // Name and surname are joined with a space; "Ann" and "Lee" give "Ann Lee", an empty
            // name with surname "Lee" gives " Lee", and both empty fall back to the profile
            // string.
            val sb = StringBuilder()
            if (profile.name.isNotEmpty()) {
                sb.append(profile.name)
            }
            if (profile.surname.isNotEmpty()) {
                sb.append(" ${profile.surname}")
            }

            findViewById<TextView>(R.id.tv_name).text =
                if (sb.toString().isNotEmpty()) {
                    sb.toString()
                } else {
                    getString(R.string.profile)
                }

            findViewById<TextView>(R.id.tv_phone).text = "+" + profile.phone
            findViewById<TextView>(R.id.tv_phone).showView()

            // A signed-in header opens the profile screen after closing the drawer; a signed-out
            // one opens login with back allowed.
            findViewById<View>(R.id.header).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
                    val intent = Intent(this@MainProviderActivity, ProfileActivity::class.java)
                        .putExtra("arg_is_back_to_main", false)
                    startActivity(intent)
                    overridePendingTransition(0, 0)
                }
            })
        } else {
            GlideApp.with(this).load(R.drawable.placeholder_profile).circleCrop()
                .into(findViewById<ImageView>(R.id.img_profile))

            findViewById<TextView>(R.id.tv_phone).hide()
            findViewById<TextView>(R.id.tv_name).text = getString(R.string.menu_sign_in_action)
            findViewById<View>(R.id.header).setOnClickListener {
                val intent =
                    Intent(this@MainProviderActivity, LoginActivity::class.java)
                        .putExtra("arg_allow_back_action", true)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocationIfApiAvailable(): Task<Location?> {
        // First checks that Play services can serve this client, then asks for a fresh
        // high-accuracy fix with no cancellation token; the fix may be null, and a failure goes to
        // LastLocationFailureListener without calling the success listener.
        return GoogleApiAvailability.getInstance().checkApiAvailability(fusedLocationClient!!).onSuccessTask(
            object : SuccessContinuation<Void, Location?> {
                override fun then(input: Void?): Task<Location?> {
                    return fusedLocationClient!!.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY, null)
                }
            }
        ).addOnFailureListener(LastLocationFailureListener)
    }

    /**
     * SHOP orders open tracking; TAXI orders open tracking while their status is in
     * STATUSES_EXECUTING and the order detail otherwise; both run as a new task with clear-top,
     * and any other type opens nothing, though the slide animation is still applied.
     */
    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) {
        when (orderType) {
            "SHOP" -> {
                val intent =
                    Intent(this, TrackingActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", orderId)
                        .putExtra("number", orderNumber)
                        .putExtra("type", orderType)
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", true)
                startActivity(intent)
            }
            "TAXI" -> {
                val intent = if (BusinessConstants.STATUSES_EXECUTING.contains(orderStatus)) {
                    Intent(this, TrackingActivity::class.java)
                } else {
                    Intent(this, DetailOrderActivity::class.java)
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", true)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("id", orderId)
                    .putExtra("number", orderNumber)
                    .putExtra("type", "TAXI")
                startActivity(intent)
            }
        }
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun showSnackbar(text: String) {
        UiUtils.showSnackBar(text, this)
    }

    /**
     * Pairs with the request in onStart, so updates stop whenever the activity is not visible.
     */
    override fun onStop() {
        super.onStop()
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }
}
