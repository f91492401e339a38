package com.cytetec.pro.util

import android.content.Context
import androidx.annotation.StringRes
import com.google.gson.JsonParser
import com.cytetec.pro.R
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException

object ErrorUtils {
    @StringRes
    fun getErrorDescription(t: Throwable): Int = when (t) {
        // SocketTimeoutException is an InterruptedIOException, so it is tested first.
        is SocketTimeoutException, is InterruptedIOException -> R.string.error_timeout
        is UnknownHostException, is ConnectException, is NoRouteToHostException -> R.string.error_no_connection
        else -> R.string.error_server
    }

    /**
     * The back end's own words for a request it refused ({"error": ...}), else the description above.
     */
    fun getMessage(context: Context, t: Throwable): String =
        (t as? HttpException)?.response()?.errorBody()?.string()
            ?.let { runCatching { JsonParser().parse(it).asJsonObject["error"].asString }.getOrNull() }
            ?: context.getString(getErrorDescription(t))
}
