/*
 * Reacts only when a drawer opens, bringing that drawer view to the front of its parent; the other
 * drawer callbacks do nothing.
 */
package com.cytetec.pro.ui.main.provider

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class MainProviderActivityDrawerListener() : DrawerLayout.DrawerListener {

    override fun onDrawerStateChanged(newState: Int) {}

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}

    override fun onDrawerOpened(drawerView: View) {
        drawerView.bringToFront()
    }

    override fun onDrawerClosed(drawerView: View) {}
}
