package com.cytetec.pro.ui.other.news

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cytetec.pro.R

// Opened from the drawer; the news archive is outside this code base.
class NewsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.news_and_promotions)
    }
}
