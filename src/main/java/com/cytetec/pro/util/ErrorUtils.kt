package com.cytetec.pro.util

import androidx.annotation.StringRes
import com.cytetec.pro.R
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorUtils {
    @StringRes
    fun getErrorDescription(t: Throwable): Int = when (t) {
        // SocketTimeoutException is an InterruptedIOException, so it is tested first.
        is SocketTimeoutException, is InterruptedIOException -> R.string.error_timeout
        is UnknownHostException, is ConnectException, is NoRouteToHostException -> R.string.error_no_connection
        else -> R.string.error_server
    }
}
