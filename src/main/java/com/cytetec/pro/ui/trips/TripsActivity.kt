package com.cytetec.pro.ui.trips

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened from the drawer, for passenger or ("is_cargo") cargo trips; the trips are outside this code base.
class TripsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(if (intent.getBooleanExtra("is_cargo", false)) R.string.menu_trips_cargo else R.string.menu_trips)
    }
}
