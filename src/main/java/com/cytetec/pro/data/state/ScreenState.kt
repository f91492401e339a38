package com.cytetec.pro.data.state

/**
 * What a screen shows while it waits for or has the answer of a request. action 1 closes the
 * screen.
 */
sealed class ScreenState(val action: Int = 0) {
    object Loading : ScreenState()
    class Success(action: Int = 0) : ScreenState(action)
    class Warning(val errorMessage: String?) : ScreenState()
    class Error(val errorMessage: String?) : ScreenState()
}
