package com.cytetec.pro.ui.other.browse

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened from the drawer with a "type" (ABOUT, BUILDER) and a "title"; the pages are outside this code base.
class BrowseActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = intent.getStringExtra("title") ?: getString(R.string.menu_help)
    }
}
