/*
 * Declares the back end's calls for Retrofit. Each method returns an RxJava Single that emits one
 * parsed answer or an error, and the call only runs when the Single is subscribed, as deliver in
 * ApiClient does. Query parameters go into the URL, and OrderRequest goes as the JSON body. Gson
 * reads the answers into the model classes. With the RxJava2 adapter, an answer outside 2xx fails
 * the Single with an HttpException instead of emitting a value.
 */
package com.cytetec.pro.data.network

import com.cytetec.pro.data.model.tenant.Referral
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.data.model.Car
import com.cytetec.pro.data.model.CarModel
import com.cytetec.pro.data.model.tariff.Tariff
import com.cytetec.pro.data.model.tariff.TariffGroup
import com.cytetec.pro.data.network.response.trip.TripOptionsItem
import com.cytetec.pro.data.network.response.ClientBalancesResult
import com.cytetec.pro.data.network.response.order.CostResult
import com.cytetec.pro.data.network.response.order.CreateOrderResult
import com.cytetec.pro.data.network.response.order.OrderInfo
import com.cytetec.pro.data.model.City
import com.cytetec.pro.data.model.Order
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.shop.News
import com.cytetec.pro.data.model.shop.Product
import com.cytetec.pro.data.model.shop.Provider
import com.cytetec.pro.data.model.shop.ProviderAddress
import com.cytetec.pro.data.model.shop.Section
import com.cytetec.pro.data.model.shop.Specialization
import io.reactivex.Single
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import com.cytetec.pro.data.network.response.trip.TripInfoResult

/**
 * The back end's REST paths, relative to the base URL setting.
 */
interface ApiService {
    /**
     * getOrderCost and createOrder send the same OrderRequest body. The first answers the price,
     * route and delivery slots, and the second answers the new order's id and number.
     */
    @POST("order/cost")
    fun getOrderCost(@Body request: OrderRequest): Single<CostResult>

    @POST("order/create")
    fun createOrder(@Body request: OrderRequest): Single<CreateOrderResult>

    /**
     * Booleans go into the URL as "true" or "false". A null clientId is left out of the query
     * entirely, as in every call here.
     */
    @GET("order/info")
    fun getOrderInfo(
        @Query("order_id") orderId: String,
        @Query("client_id") clientId: String?,
        @Query("with_worker") withWorker: Boolean,
        @Query("with_car") withCar: Boolean
    ): Single<OrderInfo>

    /**
     * Answers one ClientBalancesResult, which holds the currency, balance, bonus and card data.
     */
    @GET("client/balance")
    fun getClientBalance(
        @Query("client_id") clientId: String?,
        @Query("phone") phone: String,
        @Query("city_id") cityId: String
    ): Single<ClientBalancesResult>

    // The taxi order screen's requests.
    @GET("tenant/tariffs")
    fun getTariffList(@Query("city_id") cityId: String): Single<List<Tariff>>

    @GET("tenant/tariff_groups")
    fun getTariffGroupList(@Query("city_id") cityId: String): Single<List<TariffGroup>>

    @GET("tenant/tariff_options")
    fun getTariffOptions(@Query("tariff_id") tariffId: String): Single<List<TripOptionsItem>>

    /**
     * Neither id parameter is nullable, so Kotlin callers must pass both a city and a tariff.
     */
    @GET("tenant/car_models")
    fun getCarModels(@Query("city_id") cityId: String, @Query("tariff_id") tariffId: String): Single<List<CarModel>>

    /**
     * The coordinates are Doubles, so they go into the URL as Double.toString text, for example
     * 55.75.
     */
    @GET("geo/cars")
    fun getFreeCars(
        @Query("lat") lat: Double,
        @Query("lon") lon: Double,
        @Query("tariff_id") tariffId: String
    ): Single<List<Car>>

    /**
     * Answers one Address for the point; Gson fills only the keys that are present, and the rest
     * keep the Address defaults.
     */
    @GET("geo/reverse")
    fun getReverse(@Query("lat") lat: Double, @Query("lon") lon: Double): Single<Address>

    @GET("geo/search")
    fun searchAddress(
        @Query("text") text: String,
        @Query("lat") lat: Double,
        @Query("lon") lon: Double
    ): Single<List<Address>>

    @GET("client/addresses")
    fun getClientAddresses(
        @Query("client_id") clientId: String?,
        @Query("phone") phone: String,
        @Query("city_id") cityId: String
    ): Single<List<Address>>

    /**
     * An empty JSON array gives an empty list rather than an error.
     */
    @GET("client/orders/active")
    fun getActiveOrders(@Query("client_id") clientId: String?, @Query("phone") phone: String): Single<List<OrderInfo>>

    // The shops main screen's requests.
    @GET("tenant/cities")
    fun getCityList(): Single<List<City>>

    @GET("tenant/news")
    fun getNewsList(@Query("city_id") cityId: String): Single<List<News>>

    // Sign-in: the back end sends a code to the phone; confirming it hands on the device's push token
    // and answers the client's profile.
    @POST("client/code")
    fun requestSmsCode(@Query("phone") phone: String): Single<ResponseBody>

    /**
     * A null deviceToken leaves device_token out of the URL.
     */
    @POST("client/confirm")
    fun confirmSmsCode(
        @Query("phone") phone: String,
        @Query("code") code: String,
        @Query("device_token") deviceToken: String?
    ): Single<Profile>

    @GET("client/profile")
    fun getClientProfile(@Query("client_id") clientId: String?, @Query("phone") phone: String): Single<Profile>

    // The same list as getActiveOrders, read with each order's type for tracking.
    @GET("client/orders/active")
    fun getActiveOrderList(@Query("client_id") clientId: String?, @Query("phone") phone: String): Single<List<Order>>

    /**
     * lat and lon are text here, so the text coordinates of Address pass straight in. Any null
     * filter drops its query; for example, no specializationId means no specialization_id in the
     * URL.
     */
    @GET("shop/providers")
    fun getProviderList(
        @Query("city_id") cityId: String,
        @Query("lat") lat: String?,
        @Query("lon") lon: String?,
        @Query("provider_id") providerId: String?,
        @Query("specialization_id") specializationId: String?
    ): Single<List<Provider>>

    @GET("shop/provider_addresses")
    fun getProviderAddressList(@Query("city_id") cityId: String): Single<List<ProviderAddress>>

    @GET("shop/specializations")
    fun getSpecializationList(@Query("city_id") cityId: String): Single<List<Specialization>>

    @GET("shop/sections")
    fun getSectionList(@Query("provider_id") providerId: String): Single<List<Section>>

    /**
     * Answers products with their photos and types nested inside, as Product declares them.
     */
    @GET("shop/products")
    fun getProductList(@Query("provider_id") providerId: String): Single<List<Product>>

    // The referral screen's requests: an empty list means the tenant runs no referral program.
    @GET("client/referrals")
    fun getReferralList(
        @Query("client_id") clientId: String?,
        @Query("phone") phone: String,
        @Query("city_id") cityId: String
    ): Single<List<Referral>>

    /**
     * A POST with all values in the query and no body; it answers one Referral.
     */
    @POST("client/referral/activate")
    fun activateReferral(
        @Query("client_id") clientId: String?,
        @Query("phone") phone: String,
        @Query("referral_id") referralId: String
    ): Single<Referral>

    // The tracking screen's poll of a placed order, and its cancellation.
    @GET("trip/info")
    fun getTripInfo(@Query("order_id") orderId: String, @Query("client_id") clientId: String?): Single<TripInfoResult>

    /**
     * Cancellation answers an OrderInfo, the same shape that getOrderInfo returns, so the caller
     * can read its status from it.
     */
    @POST("order/reject")
    fun rejectOrder(@Query("order_id") orderId: String, @Query("client_id") clientId: String?): Single<OrderInfo>
}
