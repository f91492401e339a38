package com.cytetec.pro.ui.orders

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; the order history itself is outside this code base.
class OrdersActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_my_orders_title)
    }
}
