package com.cytetec.pro.data.network

import io.reactivex.disposables.Disposable

/**
 * Receives one back-end request: onPreExecute when it starts, then onSuccess or onError, then
 * onPostExecute.
 */
interface RequestCallbackListener<T> {
    fun onPreExecute(disposable: Disposable)
    fun onSuccess(result: T)
    fun onError(throwable: Throwable)
    fun onPostExecute()
}
