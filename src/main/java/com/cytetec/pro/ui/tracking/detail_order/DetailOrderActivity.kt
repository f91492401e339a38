package com.cytetec.pro.ui.tracking.detail_order

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened for a finished taxi order ("id", "number"); the order details are outside this code base.
class DetailOrderActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = "№ " + (intent.getStringExtra("number") ?: intent.getStringExtra("id") ?: "")
    }
}
