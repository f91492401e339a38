/*
 * Declares what the provider main screen can be told to do: show banners, providers,
 * specializations, sections, products, news, address, location and profile, and configure its
 * layout. The annotation on each method sets how the state class queues that call for replay.
 */
package com.cytetec.pro.ui.main.provider

import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.base.IHasId
import com.cytetec.pro.data.model.base.Point
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.ui.base.MyMvpView
import com.google.android.gms.maps.model.LatLng
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

/**
 * Replayed in the order last sent, so initVars (sent first and once) precedes every command that
 * reads the profile, and showCatalogView (sent once per catalogue) precedes showProductList.
 */
interface MainProviderView : MyMvpView {
    /**
     * AddToEndSingle keeps only the latest call of a method, moved to the end of the queue, so a
     * re-attached view gets the last value of each such method.
     */
    @AddToEndSingle
    fun configContentSpanSize(spanSize: Int)

    @AddToEndSingle
    fun showBannerList(newsList: List<News>)

    @AddToEndSingle
    fun showProviderList(provideList: List<Pair<Provider, ProviderAddress>>)

    @AddToEndSingle
    fun showSpecializationList(specializationList: List<IHasId>)

    @AddToEndSingle
    fun showSectionList(sectionList: List<Section>)

    @AddToEndSingle
    fun showProductList(sectionList: List<Section>, products: List<IHasId>)

    @AddToEndSingle
    fun showNewsList(newsList: List<News>)

    @AddToEndSingle
    fun showAddress(address: Point)

    /**
     * OneExecution calls are delivered once and then dropped, so they are never replayed to a
     * re-attached view.
     */
    @OneExecution
    fun displayPopupWindow()

    @AddToEndSingle
    fun configBanners()

    @AddToEndSingle
    fun configSpecialization()

    @AddToEndSingle
    fun showCatalogView()

    @AddToEndSingle
    fun clearContentList()

    @AddToEndSingle
    fun initVars(profile: Profile)

    @AddToEndSingle
    fun showCurrentLocation(location: LatLng)

    /**
     * offeredPrice may be null; every other argument is required.
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?)

    @OneExecution
    fun showSnackbar(text: String)
}
