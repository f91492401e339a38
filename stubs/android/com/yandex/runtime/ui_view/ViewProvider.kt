// Stand-in for the Yandex runtime (native, not served): an Android view shown as a placemark.
package com.yandex.runtime.ui_view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

/** The map shows a picture of the view; a cacheable one is only redrawn on snapshot(). */
class ViewProvider(private val view: View, private val cacheable: Boolean) {
    private var image: Bitmap = render()

    fun snapshot() {
        image = render()
    }

    internal fun image(): Bitmap = if (cacheable) image else render()

    private fun render(): Bitmap {
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        val bitmap = Bitmap.createBitmap(
            view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888
        )
        view.draw(Canvas(bitmap))
        return bitmap
    }
}
