package com.cytetec.pro.ui.dialog

import android.content.Intent
import android.net.Uri
import com.cytetec.pro.R

/**
 * A link tariff is served outside the app: this shows its address and opens it in a browser.
 */
class OpenTariffLinkDialog : TaxiDialog() {
    private var link: String? = null

    fun setLink(url: String?) {
        link = url
    }

    override fun setup() {
        title(getString(R.string.tariff_link_title))
        message(link.orEmpty())
        button(R.id.btn_left, getString(R.string.button_reject)) { dismiss() }
        button(R.id.btn_right, getString(R.string.navigation_drawer_open)) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link.orEmpty())))
            dismiss()
        }
    }
}
