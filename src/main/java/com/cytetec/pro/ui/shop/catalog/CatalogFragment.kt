/*
 * Runs a shop catalog screen: a horizontal strip of sections above a two-column staggered product
 * grid, with selection kept in step in both directions. The Moxy presenter drives it: initVars
 * starts loading, showSectionList fills both lists and attaches the grid's scroll listeners, and
 * showProvider and showProviderAddress fill the app bar and opening hours. Tapping a section
 * smooth-scrolls the grid to that section's CategoryTitle. Scrolling or snapping the grid maps the
 * nearest CategoryTitle back to a section and marks it checked through the presenter.
 * onViewCreated must run before the presenter calls back, since the adapters and listeners are
 * lateinit.
 */
package com.cytetec.pro.ui.shop.catalog

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.shop.CategoryTitle
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.ProductPhoto
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.shop.ShopRootActivity
import com.cytetec.pro.ui.shop.catalog.list.CatalogAdapter
import com.cytetec.pro.ui.shop.catalog.list.SectionAdapter
import com.cytetec.pro.ui.shop.product.ProductDialogFragment
import com.cytetec.pro.util.AnalyticsHelper
import com.cytetec.pro.util.business.BusinessUtils
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.SnapOnScrollListener
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.hide
import com.cytetec.pro.util.ui.setVisibility
import com.cytetec.pro.util.ui.show

import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

class CatalogFragment : MvpAppCompatFragment(), CatalogView {

	/**
	 * Moxy's moxyPresenter delegate owns the presenter's lifetime, and Koin's get creates the
	 * instance.
	 */
	val presenter: CatalogPresenter by moxyPresenter { get<CatalogPresenter>() }

	/**
	 * Set only in initVars, so product clicks, which read tariff.tariffId, throw if they come
	 * before it.
	 */
	private lateinit var tariff: Tariff
	private var providerId: String? = null
	private var sectionId: String? = null
	private var currentAddress: Address? = null
	private var profile: Profile? = null
	private var order: Order? = null
	/**
	 * showSectionList replaces this with a copy, so the click handler, the item decoration and the
	 * scroll listeners work on the latest sections rather than on the list first given to
	 * SectionAdapter.
	 */
	private var sectionList: MutableList<Section> = mutableListOf()
	private lateinit var catalogAdapter: CatalogAdapter
	private lateinit var sectionAdapter: SectionAdapter
	/**
	 * The same list object is handed to CatalogAdapter, so showSectionList mutates it in place.
	 * onResume swaps in a new list and pushes it with setItems instead.
	 */
	var productList: MutableList<IHasId> = mutableListOf()
	private lateinit var root: View
	/**
	 * Only one of these two listeners is meant to be on rv_products at a time. A section tap swaps
	 * the first out for the second, and the second swaps it back once scrolling stops.
	 */
	private lateinit var onScrollListener: RecyclerView.OnScrollListener
	private lateinit var onScrollListenerOnSection: RecyclerView.OnScrollListener
	private var smoothProductScroller: RecyclerView.SmoothScroller? = null
	private var isProviderTariff: Boolean = false
	var dialogProduct: ProductDialogFragment? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.fragment_shop_catalog, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		root = view
		// requireArguments throws if the fragment has no arguments. initVars later dereferences
		// providerId with !!.
		providerId = requireArguments().getString("provider_id")
		sectionId = requireArguments().getString("section_id")
		onScrollListener = object : RecyclerView.OnScrollListener() {

			override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
				// Calls with dy == 0 are ignored, which is what RecyclerView reports after a
				// layout pass rather than a real scroll.
				if (dy != 0) {
					// A false canScrollVertically(-1) means the grid is at its top, and a state
					// above IDLE means dragging or settling. Only then is the first item, a
					// section header, used to pick the section. Otherwise the shadow is shown.
					if (!root.findViewById<RecyclerView>(R.id.rv_products).canScrollVertically(-1)
						&& recyclerView.scrollState > RecyclerView.SCROLL_STATE_IDLE
					) {
						requireView().findViewById<View>(R.id.view_shadow).hide()
						if (productList[0] is CategoryTitle) {
							val sectionName = (productList[0] as CategoryTitle).text
							val section = presenter.getSectionByName(sectionName)
							// getSectionByName may return null or a section absent from
							// sectionList; indexOf then gives -1 and nothing is selected.
							if (sectionList.indexOf(section) != -1) {
								val sectionForScroll = sectionList[sectionList.indexOf(section)]
								if (sectionList.indexOf(section) == 0) {
									scrollSection(0)
								}
								// The checked flags are rewritten only when the selection changes.
								// onSelectCategory and the adapter refresh run either way.
								if (presenter.selectedCategoryId != sectionForScroll.sectionId) {
									for (category in sectionList) {
										category.isChecked = (section == category)
										presenter.updateSectionCheck(category)
									}
								}
								presenter.onSelectCategory(sectionForScroll.sectionId)
								sectionAdapter.notifyDataSetChanged()
							}
						}
					} else {
						requireView().findViewById<View>(R.id.view_shadow).show()
					}
				}
			}

			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}

		}
		// Restores the regular product scroll listener once a section-triggered scroll has settled
		onScrollListenerOnSection = object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					recyclerView.removeOnScrollListener(this)
					recyclerView.addOnScrollListener(onScrollListener)
				}
			}
		}
		// SNAP_TO_START lines the target header up with the grid's top edge instead of scrolling
		// just far enough to show it.
		smoothProductScroller = object : LinearSmoothScroller(context) {
			override fun getVerticalSnapPreference(): Int {
				return SNAP_TO_START
			}
		}
		sectionAdapter = SectionAdapter(
			requireContext(),
			sectionList,
			profile,
			object : SectionAdapter.SectionListener {
				override fun onItemClick(section: Section) {
					try {
						// Centres the tapped chip in the strip. For a strip 1080 px wide and a
						// chip 300 px wide, scrollX = 540 - 150 = 390, so the chip's left edge
						// lands 390 px in and its centre at 540. findViewByPosition returns null
						// for chips not laid out, and then no centering happens.
						val layoutManager = root.findViewById<RecyclerView>(R.id.rv_category).layoutManager as LinearLayoutManager
						val selectedChild = layoutManager.findViewByPosition(sectionList.indexOf(section))
						selectedChild?.let { child ->
							val childIndex = requireView().findViewById<RecyclerView>(R.id.rv_category).getChildPosition(child)
							val width = requireView().findViewById<RecyclerView>(R.id.rv_category).width
							val centerX = width / 2
							val childCenterX = child.width / 2
							val scrollX = centerX - childCenterX
							layoutManager.isSmoothScrollbarEnabled = true
							layoutManager.scrollToPositionWithOffset(childIndex, scrollX)
						}
						// The shadow is hidden only when the first section is tapped.
						requireView().findViewById<View>(R.id.view_shadow)
							.setVisibility(sectionList.indexOf(section) != 0)
					} catch (e: Exception) {
						e.printStackTrace()
					}
					// The header is found by equality with a new CategoryTitle built from the
					// section name. With a single section or no matching header, the grid is not
					// scrolled.
					val position = productList.indexOf(CategoryTitle(section.name))
					if (sectionList.size > 1 && position != -1) {
						(root.findViewById<RecyclerView>(R.id.rv_products)
							.layoutManager as StaggeredGridLayoutManager).also {
							smoothProductScroller?.targetPosition = position
							it.startSmoothScroll(smoothProductScroller)
						}
					}
					// Detaching onScrollListener keeps the programmatic scroll from re-selecting
					// the sections it passes on the way. onScrollListenerOnSection puts it back
					// when the scroll goes idle.
					root.findViewById<RecyclerView>(R.id.rv_products)
						.removeOnScrollListener(onScrollListener)
					root.findViewById<RecyclerView>(R.id.rv_products)
						.addOnScrollListener(onScrollListenerOnSection)
					if (presenter.selectedCategoryId != section.sectionId) {
						for (category in sectionList) {
							category.isChecked = (section == category)
							presenter.updateSectionCheck(category)
						}
					}
					presenter.onSelectCategory(section.sectionId)
					sectionAdapter.notifyDataSetChanged()
				}
			}
		)
		root.findViewById<RecyclerView>(R.id.rv_category).adapter = sectionAdapter
		root.findViewById<RecyclerView>(R.id.rv_category).setHasFixedSize(true)
		root.findViewById<RecyclerView>(R.id.rv_category).addItemDecoration(object : RecyclerView.ItemDecoration() {

			override fun getItemOffsets(
				outRect: Rect,
				view: View,
				parent: RecyclerView,
				state: RecyclerView.State
			) {
				// The first chip gets a large left and small right gap, the last a medium right
				// gap, and all others a small right gap. With one section, position 0 takes the
				// first branch.
				if (parent.getChildAdapterPosition(view) == 0) {
					outRect.left = resources.getDimensionPixelSize(R.dimen.space_large_s)
					outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_s)
				} else if (parent.getChildAdapterPosition(view) == sectionList.size - 1) {
					outRect.right = resources.getDimensionPixelSize(R.dimen.space_medium_m)
				} else {
					outRect.right = resources.getDimensionPixelSize(R.dimen.space_small_s)
				}
			}

		})
		catalogAdapter = CatalogAdapter(
			requireContext(),
			productList,
			object : CatalogAdapter.ProductListener {

				// Cart counts, photos and the provider are all read through the presenter at bind
				// time.
				override fun checkCartCount(productId: String, tariffId: String): Int {
					return presenter.getCartItemCount(productId, tariffId)
				}

				override fun checkProductPhotos(product: Product): List<ProductPhoto> {
					return presenter.findProductPhotos(product)
				}

				override fun getProvider(): Provider? {
					return presenter.shopProvider
				}

				override fun onClickCategory(categoryTitle: CategoryTitle) {

				}

				// The bundle carries the product, tariff, section and grid index into the dialog.
				// The isNotShowing guard stops a second dialog opening while one is up.
				override fun onClickProduct(product: Product, index: Int) {
					val bundle = Bundle()
					bundle.putSerializable("product", product)
					bundle.putString("tariff_id", tariff.tariffId)
					bundle.putString("section_id", product.sectionId)
					bundle.putInt("index", index)
					if (isNotShowing(dialogProduct)) {
						dialogProduct = ProductDialogFragment.createInstance(bundle, object : ProductDialogFragment.OnProductUpdatedListener {

							override fun onUpdatedProduct(deleted: Boolean, index: Int, count: Int) {
								// When the cart holds exactly one entry and findCutlery returns an
								// item for this tariff, the whole cart is cleared before the count
								// is written back.
								if (presenter.getCartList(tariff.tariffId).size == 1
									&& presenter.findCutlery(tariff.tariffId) != null
								) {
									presenter.clearCart(tariff.tariffId)
								}
								(productList[index] as Product).setCount(count)
								updateCatalogAdapter()
							}

							override fun onDialogDismiss() {
								(activity as ShopRootActivity).checkCart("")
							}

						})
						dialogProduct?.show(childFragmentManager)
					}
				}

				override fun getCurrency(): String = BusinessUtils.getCurrencySymbol(
					requireActivity(),
					presenter.profile.balanceCurrency
				)

			}
		)
		root.findViewById<RecyclerView>(R.id.rv_products).itemAnimator = DefaultItemAnimator()
		// Two vertical spans. GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS lets the layout move items
		// across columns to close gaps left by uneven heights.
		val staggeredGridLayoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
		staggeredGridLayoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_MOVE_ITEMS_BETWEEN_SPANS
		root.findViewById<RecyclerView>(R.id.rv_products).layoutManager = staggeredGridLayoutManager
		root.findViewById<RecyclerView>(R.id.rv_products).adapter = catalogAdapter
	}

	override fun initVars(profile: Profile, order: Order, currentAddress: Address, tariff: Tariff) {
		this.currentAddress = currentAddress
		this.profile = profile
		this.order = order
		this.tariff = tariff
		// A tariff whose providerId is not "0" loads the provider list for that provider and
		// address. Otherwise the provider is looked up from the provider_id argument.
		isProviderTariff = tariff.providerId != "0"
		if (isProviderTariff) {
			presenter.getProvidersList(tariff.providerId, currentAddress)
		} else {
			presenter.shopProvider = presenter.getProvider(providerId!!)
		}
		presenter.getProvidersItems(
			providerId!!,
			sectionId
		)
		// The fullscreen dialog covers the grid while no products are loaded; showSectionList
		// hides it once sections arrive.
		if (productList.isEmpty()) requireView().findViewById<View>(R.id.fullscreen_dialog).show()
		val bundleAnalytics = Bundle()
		bundleAnalytics.putString("city_id", profile.cityId)
		bundleAnalytics.putString("client_id", profile.clientId)
		if (isProviderTariff) {
			bundleAnalytics.putString(
				"provider_id",
				providerId
			)
		} else {
			bundleAnalytics.putString(
				"provider_name",
				presenter.getProvider(providerId!!)?.name
			)
		}
		// view_item_list carries city and client ids plus either provider_id or provider_name,
		// depending on the tariff kind.
		AnalyticsHelper.pushEvent(requireActivity(), "view_item_list", bundleAnalytics)
	}

	override fun showSectionList(sectionList: List<Section>, products: List<IHasId>) {
		this.sectionList = sectionList.toMutableList()
		// In provider main mode, a strip with at most one section is hidden rather than filled.
		if ((requireActivity() as ShopRootActivity).isProviderMainMode && sectionList.size <= 1) {
			root.findViewById<RecyclerView>(R.id.rv_category).hide()
		} else {
			sectionAdapter.setItems(sectionList, profile!!)
			sectionAdapter.notifyDataSetChanged()
		}

		// The first section becomes the default selection only when none is set. Both the else
		// branch and an empty list put the dialog into its WARNING empty-list state, but that
		// state stays visible only when sectionList is empty, because the early return below skips
		// the final hide.
		if (presenter.selectedCategoryId == null && sectionList.isNotEmpty()) {
			presenter.selectedCategoryId = sectionList[0].sectionId
		} else {
			requireView().findViewById<View>(R.id.view_shadow).hide()
			UiUtils.changeFullscreenDialogState(
				requireView().findViewById<View>(R.id.fullscreen_dialog),
				"WARNING",
				null,
				requireContext().getString(R.string.empty_list)
			)
		}
		if (sectionList.isEmpty()) return

		// clear plus addAll keeps the list object CatalogAdapter already holds.
		if (this.productList.isNotEmpty()) this.productList.clear()
		this.productList.addAll(products)
		catalogAdapter.notifyDataSetChanged()
		root.findViewById<RecyclerView>(R.id.rv_products)?.addOnScrollListener(onScrollListener)

		root.findViewById<RecyclerView>(R.id.rv_products)?.addOnScrollListener(
			SnapOnScrollListener(
				PagerSnapHelper(),
				0,
				true,
				object : SnapOnScrollListener.OnChangeListener {

					// The item just before the snapped position is checked for a header. Snapping
					// to position 1 with a header at 0 selects that header's section, and position
					// 0 is skipped.
					override fun onSnapped(position: Int) {

						if (position > 0) {
							if (productList[position - 1] is CategoryTitle) {
								val sectionName: String = (productList[position - 1] as CategoryTitle).text
								val section: Section? = presenter.getSectionByName(sectionName)
								if (sectionList.indexOf(section) != -1) {
									val sectionForScroll = sectionList[sectionList.indexOf(section)]
									if (presenter.selectedCategoryId != sectionForScroll.sectionId) {
										for (i in 0 until sectionList.size) {
											val sectionTmp = sectionList[i]
											// Identity comparison works here because
											// sectionForScroll was taken from this same list.
											if (sectionForScroll === sectionTmp) {
												this@CatalogFragment.scrollSection(i)
												sectionTmp.isChecked = true
											} else {
												sectionTmp.isChecked = false
											}
											presenter.updateSectionCheck(sectionTmp)
										}
										presenter.onSelectCategory(sectionForScroll.sectionId)
										sectionAdapter.notifyDataSetChanged()
									}
								}
							}
						}
					}

				})
		)
		requireView().findViewById<View>(R.id.fullscreen_dialog).hide()
	}

	override fun showProvider(pair: Pair<Provider, ProviderAddress?>) {
		if (requireActivity() !is ShopRootActivity) return
		val shopActivity = activity as ShopRootActivity
		// The action bar title is set to the provider name only outside provider main mode.
		shopActivity.updateAppBarState(pair.first.providerId)
		if (!shopActivity.isProviderMainMode) {
			shopActivity.supportActionBar?.title = pair.first.name
		}
	}

	override fun showProviderAddress(address: ProviderAddress?, hours: Pair<String, String>?) {
		// A null address leaves the working-time view untouched. Open providers show the start
		// text with hours.second in black; closed ones show the closed text with hours.first in
		// red.
		address?.let {
			val color  = if (address.isWorkingNow) R.color.textColorBlack else R.color.textColorRed
			val strTimeWork = if (address.isWorkingNow) {
				getString(R.string.provider_working_start) + " " + hours?.second
			} else {
				getString(R.string.provider_working_closed) + " " + hours?.first
			}
			requireView().findViewById<TextView>(R.id.tv_working_time).setTextColor(
				ContextCompat.getColor(
					requireContext(),
					color
				)
			)
			requireView().findViewById<TextView>(R.id.tv_working_time).text = strTimeWork
		}
	}

	override fun onResume() {
		super.onResume()
		val shopActivity = activity as ShopRootActivity
		// After returning from the cart screen, the product list is rebuilt from the presenter and
		// given to the adapter. The flag is cleared only inside the let, so it stays set when
		// providerId is null.
		if (shopActivity.isCartScreenWasStarted) {
			providerId?.let {
				productList = presenter.getProductList(it).toMutableList()
				catalogAdapter.setItems(productList)
				shopActivity.isCartScreenWasStarted = false
			}
		}
	}

	/**
	 * Re-sends the current productList to the adapter after a count change from the product
	 * dialog.
	 */
	fun updateCatalogAdapter() {
		catalogAdapter.setItems(productList)
	}

	/**
	 * Smooth-scrolls the category strip to position i with a scroller of its own, so a products
	 * scroll still running is not taken over.
	 */
	private fun scrollSection(i: Int) {
		val layoutManager = root.findViewById<RecyclerView>(R.id.rv_category).layoutManager as LinearLayoutManager
		layoutManager.startSmoothScroll(LinearSmoothScroller(context).apply { targetPosition = i })
	}

	override fun showScreenState(screenState: ScreenState) {

	}

}
