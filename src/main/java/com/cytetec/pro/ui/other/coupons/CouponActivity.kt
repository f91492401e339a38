package com.cytetec.pro.ui.other.coupons

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; coupons themselves are outside this code base.
class CouponActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.menu_coupons)
    }
}
