package com.cytetec.pro.ui.orders

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; the order history itself is outside this code base.
class OrdersActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.menu_my_orders_title)
    }
}
