package com.cytetec.pro.ui.other.news

import android.os.Bundle
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; the news archive is outside this code base.
class NewsActivity : MvpLocalizedCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.news_and_promotions)
    }
}
