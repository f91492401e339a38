package com.cytetec.pro.ui.trips

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened from the drawer, for passenger or ("is_cargo") cargo trips; the trips are outside this code base.
class TripsActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(if (intent.getBooleanExtra("is_cargo", false)) R.string.menu_trips_cargo else R.string.menu_trips)
    }
}
