package com.cytetec.pro.ui.other.settings

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; the settings themselves are outside this code base.
class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.menu_options_title)
    }
}
