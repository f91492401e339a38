package com.cytetec.pro.util.ui

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.text.HtmlCompat
import com.cytetec.pro.R
import com.google.android.material.snackbar.Snackbar

object UiUtils {

    fun hideKeyboard(activity: Activity, view: View?) {
        val target = view ?: activity.currentFocus ?: activity.window.decorView
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(target.windowToken, 0)
    }

    /**
     * The overlay is the layout_fullscreen_dialog layout (or any view): LOADING shows it with the
     * spinner, WARNING with the message, HIDDEN removes it. While shown it takes the taps, so the
     * screen behind can't be used.
     */
    fun changeFullscreenDialogState(view: View, state: String, listener: View.OnClickListener?, message: String?) {
        val progress = view.findViewById<View>(R.id.progress_bar)
        val text = view.findViewById<TextView>(R.id.tv_message)
        when (state) {
            "LOADING" -> {
                progress?.show()
                text?.hide()
                view.show()
            }
            "WARNING" -> {
                progress?.hide()
                text?.text = message
                text?.show()
                view.show()
            }
            else -> view.hide()
        }
        view.setOnClickListener(listener)
    }

    /**
     * Theme attributes hold colour references, so the reference is resolved when there is one.
     */
    fun getColorFromAttr(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }

    // Called as with(UiUtils) { getColorFromAttr(attr) }; the JVM name keeps it apart from the above.
    @JvmName("getColorFromAttrOf")
    fun Context.getColorFromAttr(@AttrRes attr: Int): Int = getColorFromAttr(this, attr)

    fun isColorDark(color: Int): Boolean = ColorUtils.calculateLuminance(color) < 0.5

    fun showSnackBar(text: String, activity: Activity) {
        Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG).show()
    }

    fun getToolbarHeight(activity: Activity): Int {
        val value = TypedValue()
        return if (activity.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, activity.resources.displayMetrics)
        } else 0
    }

    fun getStatusBarHeight(activity: Activity): Int {
        val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) activity.resources.getDimensionPixelSize(id) else 0
    }

    fun fromHtml(html: String): CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)

    fun fadeOut(view: View, duration: Long) {
        view.animate().alpha(0f).setDuration(duration).start()
    }

    fun fadeIn(view: View, duration: Long) {
        view.animate().alpha(1f).setDuration(duration).start()
    }
}
