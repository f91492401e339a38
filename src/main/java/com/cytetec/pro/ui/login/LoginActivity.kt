package com.cytetec.pro.ui.login

import android.os.Bundle
import com.cytetec.pro.R
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity

/**
 * The sign-in screen; for now it asks for the phone number only. A caller that allows it
 * ("arg_allow_back_action") gets the up arrow back to where it came from.
 */
class LoginActivity : MvpLocalizedCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.sign_in_title)
        supportActionBar?.setDisplayHomeAsUpEnabled(intent.getBooleanExtra("arg_allow_back_action", false))
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
