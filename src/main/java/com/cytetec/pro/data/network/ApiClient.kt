package com.cytetec.pro.data.network

import android.content.Context
import com.cytetec.pro.R
import com.cytetec.pro.data.PreferencesHelper
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    private const val PLACEHOLDER = "http://backend.invalid/"

    /**
     * The base URL is read on every request, so a "base_url" setting written after start-up
     * (tests point it at their own server) takes effect at once.
     */
    fun create(context: Context, preferencesHelper: PreferencesHelper): ApiService {
        val default = context.getString(R.string.api_base_url)
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val base = preferencesHelper.getText("base_url", default).ifEmpty { default }.trimEnd('/')
            val url = base + "/" + chain.request().url().toString().removePrefix(PLACEHOLDER)
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        return Retrofit.Builder()
            .baseUrl(PLACEHOLDER)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}

/**
 * Runs the request off the main thread and reports to the listener on it:
 * onPreExecute, then onSuccess or onError, then onPostExecute.
 */
fun <T : Any> Single<T>.deliver(listener: RequestCallbackListener<T>): Disposable =
    subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .doOnSubscribe { listener.onPreExecute(it) }
        .subscribe({
            listener.onSuccess(it)
            listener.onPostExecute()
        }, {
            listener.onError(it)
            listener.onPostExecute()
        })
