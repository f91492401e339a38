/*
 * Singleton click listener that cancels its dialog for whichever button is pressed.
 */
package com.cytetec.pro.ui.main.provider

import android.content.DialogInterface

object GpsDisabledCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, id: Int) {
        dialog.cancel()
    }
}
