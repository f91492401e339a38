/*
 * Sets horizontal gaps between tariff group items in a RecyclerView. The first item gets a left
 * gap and a small right gap, the last item gets a different right gap, and every other item gets
 * only the small right gap.
 */
package com.cytetec.pro.ui.main.taxi.fragments

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cytetec.pro.R

internal class TariffGroupItemDecoration(
    val mainFragment: MainFragment
): RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {

        // The last position is taken from the fragment's tariffGroupList, not from the adapter.
        // With a single item, the first branch wins.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = mainFragment.resources.getDimensionPixelSize(R.dimen.space_medium_ml)
            outRect.right = mainFragment.resources.getDimensionPixelSize(R.dimen.space_small_s)
        } else if (parent.getChildAdapterPosition(view) == mainFragment.tariffGroupList.size - 1) {
            outRect.right = mainFragment.resources.getDimensionPixelSize(R.dimen.space_small_m)
        } else {
            outRect.right = mainFragment.resources.getDimensionPixelSize(R.dimen.space_small_s)
        }

    }
}
