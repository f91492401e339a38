/*
 * The callback through which a list row reports the tapped item to its screen.
 */
package com.cytetec.pro.ui.base.recyclerview

import com.cytetec.pro.data.model.base.IHasId

interface OnItemClickListener {
    fun onItemClick(item: IHasId)
}
