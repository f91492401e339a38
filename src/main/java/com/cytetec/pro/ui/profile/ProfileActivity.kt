/*
 * Acts as ProfilePresenter's view. The presenter, taken from Koin through moxyPresenter, fills the
 * name fields, drives the loading overlay and error toast, raises the retry dialog and reports
 * when logout is done. The logout button only calls presenter.logout; closing the screen waits for
 * logoutDoneEvent.
 */
package com.cytetec.pro.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.network.RequestStatusListener
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.cytetec.pro.ui.main.provider.MainProviderActivity
import com.cytetec.pro.util.isNotShowing
import com.cytetec.pro.util.show
import com.cytetec.pro.util.ui.UiUtils
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * The signed-in client's profile, opened from the drawer header; logging out closes it, back to the
 * main screen when the caller asks ("arg_is_back_to_main").
 */
class ProfileActivity : MvpLocalizedCompatActivity(), ProfileView {

    private var dialogError: HasNoConnectionDialog? = null

    val presenter by moxyPresenter { getKoin().get<ProfilePresenter>() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.profile)
        findViewById<TextView>(R.id.btn_logout).setOnClickListener { presenter.logout() }
    }

    override fun showProfile(profile: Profile?) {
        // A null profile leaves the fields as they were; the phone is shown with a plus sign in
        // front.
        profile ?: return
        findViewById<TextView>(R.id.tv_name).text = profile.name
        findViewById<TextView>(R.id.tv_surname).text = profile.surname
        findViewById<TextView>(R.id.tv_phone).text = "+" + profile.phone
    }

    override fun showScreenState(screenState: ScreenState?) {
        val overlay = findViewById<View>(R.id.fullscreen_dialog)
        // Only Loading shows the overlay; every other state, null too, hides it, and an Error also
        // shows its message as a toast.
        UiUtils.changeFullscreenDialogState(overlay, if (screenState is ScreenState.Loading) "LOADING" else "HIDDEN", null, null)
        if (screenState is ScreenState.Error) Toast.makeText(this, screenState.errorMessage, Toast.LENGTH_LONG).show()
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener?) {
        // A new dialog is built only when isNotShowing() holds for the one kept here; otherwise
        // the call does nothing.
        if (!dialogError.isNotShowing()) return
        dialogError = HasNoConnectionDialog(
            getString(R.string.error_connecting_internet), getString(R.string.button_repeat), getString(R.string.button_reject),
            object : HasNoConnectionDialog.DialogActionListener {
                override fun onLeftClick() {
                    dialogError?.dismiss()
                    // Repeat dismisses and hands control back through the listener, which in
                    // ProfilePresenter requests the profile again.
                    listener?.onRepeat()
                }

                override fun onRightClick() {
                    dialogError?.dismiss()
                }
            })
        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialogError?.isCancelable = false
        dialogError?.show(supportFragmentManager)
    }

    override fun logoutDoneEvent() {
        if (intent.getBooleanExtra("arg_is_back_to_main", false)) {
            // CLEAR_TOP with SINGLE_TOP brings an existing main screen forward and closes the
            // activities above it, instead of stacking a new one.
            startActivity(Intent(this, MainProviderActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        finish()
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow acts as back.
        onBackPressed()
        return true
    }
}
