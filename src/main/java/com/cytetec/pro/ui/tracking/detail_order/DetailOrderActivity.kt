package com.cytetec.pro.ui.tracking.detail_order

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened for a finished taxi order ("id", "number"); the order details are outside this code base.
class DetailOrderActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "№ " + (intent.getStringExtra("number") ?: intent.getStringExtra("id") ?: "")
    }
}
