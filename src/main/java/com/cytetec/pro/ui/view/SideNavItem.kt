package com.cytetec.pro.ui.view

/**
 * A drawer row; id tells the drawer which screen or action it opens.
 */
data class SideNavItem(val id: Int, val title: String, val subtitle: String)
