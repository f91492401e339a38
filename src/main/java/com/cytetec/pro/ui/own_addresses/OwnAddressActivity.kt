package com.cytetec.pro.ui.own_addresses

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; the saved addresses are outside this code base.
class OwnAddressActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.menu_my_addresses_title)
    }
}
