package com.cytetec.pro.ui.main.taxi.fragments

import android.view.ViewTreeObserver
import android.widget.TextView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Address
import com.cytetec.pro.util.ui.UiUtils

/**
 * Keeps the destination row at two lines: once laid out, a label that wrapped is cut to its first
 * line with "...", and the cost line stays under it.
 */
internal class AddressBlockLayoutListener(
    private val cost: String,
    private val fragment: MainFragment,
    private val addressList: List<Address>
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val view = fragment.view ?: return
        val textView = view.findViewById<TextView>(R.id.tv_add_address)
        textView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val layout = textView.layout ?: return
        if (addressList.size == 2 && textView.lineCount > 2) {
            val firstLine = textView.text.subSequence(0, layout.getLineEnd(0)).toString().trimEnd()
            val label = firstLine.dropLast(3) + "..."
            textView.text = UiUtils.fromHtml(
                "<font color='${fragment.primaryColor}'>$label</font><br/><font color='${fragment.secondaryColor}'>$cost</font>"
            )
        }
    }
}
