package com.cytetec.pro.util.ui

import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

// Both the extension and the plain form are in use; the plain ones get their own JVM names.

fun View.hide() {
    visibility = View.GONE
}

@JvmName("hideView")
fun hide(view: View) = view.hide()

fun View.show() {
    visibility = View.VISIBLE
}

@JvmName("showView")
fun show(view: View) = view.show()

fun View.setVisibility(visible: Boolean) = if (visible) show() else hide()

@JvmName("setViewVisibility")
fun setVisibility(view: View, visible: Boolean) = view.setVisibility(visible)

/**
 * Dims the screen behind a shown popup. The popup's window is the root of its content view.
 */
fun PopupWindow.dimBehind() {
    val root = contentView.rootView
    val params = root.layoutParams as WindowManager.LayoutParams
    params.flags = params.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
    params.dimAmount = 0.4f
    (contentView.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).updateViewLayout(root, params)
}
