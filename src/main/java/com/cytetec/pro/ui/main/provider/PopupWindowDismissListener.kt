/*
 * Click listener that dismisses the given PopupWindow, whichever view was clicked.
 */
package com.cytetec.pro.ui.main.provider

import android.view.View
import android.widget.PopupWindow

class PopupWindowDismissListener(private val window: PopupWindow) : View.OnClickListener {

    override fun onClick(v: View?) {
        window.dismiss()
    }
}
