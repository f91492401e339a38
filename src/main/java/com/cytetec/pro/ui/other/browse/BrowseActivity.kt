package com.cytetec.pro.ui.other.browse

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened from the drawer with a "type" (ABOUT, BUILDER) and a "title"; the pages are outside this code base.
class BrowseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra("title") ?: getString(R.string.menu_help)
    }
}
