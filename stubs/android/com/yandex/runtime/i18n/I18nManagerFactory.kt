// Stand-in for the Yandex runtime (native, not served): the language of map labels.
package com.yandex.runtime.i18n

object I18nManagerFactory {
    var locale: String = ""
        private set

    @JvmStatic
    fun setLocale(locale: String) {
        this.locale = locale
    }
}
