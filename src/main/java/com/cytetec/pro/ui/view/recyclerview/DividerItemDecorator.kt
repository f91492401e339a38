/*
 * An ItemDecoration that reserves room after each qualifying item in getItemOffsets and then
 * paints the divider into that room in onDraw. Both methods ask hasLine, so the space and the line
 * always go to the same items. The divider, its thickness and the margin are fixed when the
 * decorator is built.
 */
package com.cytetec.pro.ui.view.recyclerview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R
import com.cytetec.pro.util.ui.UiUtils

/**
 * Lines between list items: horizontal lines under each row, or vertical lines after each column
 * when horizontal is false. The margins inset a horizontal line from the left or right edge. Without
 * a drawable, a 1 dp line in the theme's content_stroke3 colour is drawn.
 */
class DividerItemDecorator(
    context: Context,
    private val horizontal: Boolean,
    private val marginLeft: Boolean,
    private val marginRight: Boolean?,
    drawable: Drawable?,
    private val drawLastBottomLine: Boolean
) : RecyclerView.ItemDecoration() {

    /**
     * The fallback ColorDrawable has no intrinsic size, so thickness uses the density below.
     */
    private val divider: Drawable = drawable ?: ColorDrawable(UiUtils.getColorFromAttr(context, R.attr.content_stroke3))
    /**
     * A non-positive size falls back to the density as a whole number of pixels. For example,
     * density 2.75 gives 2 px, and 0.75 gives 0, raised to 1.
     */
    private val thickness: Int = (if (horizontal) divider.intrinsicHeight else divider.intrinsicWidth)
        .let { if (it > 0) it else context.resources.displayMetrics.density.toInt().coerceAtLeast(1) }
    /**
     * Used only for horizontal lines.
     */
    private val margin = context.resources.getDimensionPixelSize(R.dimen.space_medium_ml)

    private fun hasLine(view: View, parent: RecyclerView): Boolean {
        val position = parent.getChildAdapterPosition(view)
        // Views without an adapter position, such as ones being removed, get no line.
        if (position == RecyclerView.NO_POSITION) return false
        // The last item gets a line only with drawLastBottomLine. For example, with 5 items
        // position 4 is skipped. With no adapter the count is 0, so no item gets a line unless
        // drawLastBottomLine is set.
        return drawLastBottomLine || position < (parent.adapter?.itemCount ?: 0) - 1
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!hasLine(view, parent)) return
        if (horizontal) outRect.bottom = thickness else outRect.right = thickness
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (!hasLine(child, parent)) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            if (horizontal) {
                // Adding translation makes the line follow its item while the item is animated.
                val top = child.bottom + params.bottomMargin + child.translationY.toInt()
                val left = parent.paddingLeft + if (marginLeft) margin else 0
                // A null marginRight counts as no margin.
                val right = parent.width - parent.paddingRight - if (marginRight == true) margin else 0
                divider.setBounds(left, top, right, top + thickness)
            } else {
                val left = child.right + params.rightMargin + child.translationX.toInt()
                // Vertical lines span the list's padded height, and the margins are not used.
                divider.setBounds(left, parent.paddingTop, left + thickness, parent.height - parent.paddingBottom)
            }
            divider.draw(c)
        }
    }
}
