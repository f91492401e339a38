package com.cytetec.pro.ui.other.coupons

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; coupons themselves are outside this code base.
class CouponActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_coupons)
    }
}
