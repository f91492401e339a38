/*
 * Shows the invite-a-friend screen and builds what gets shared from it. The presenter, taken from
 * Koin, drives the screen through the ReferralView calls. initVars stores the profile, the
 * referral and the clipboard service. initReferral fills the text and the promo code, or hides the
 * code block. showPromo can also fill the code field. The invite button reads the stored referral
 * to build a plain-text ACTION_SEND chooser, and the copy link copies whatever the code field
 * currently holds.
 */
package com.cytetec.pro.ui.other.referral

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.cytetec.pro.R
import com.cytetec.pro.data.model.Profile
import com.cytetec.pro.data.model.tenant.Referral
import com.cytetec.pro.data.state.ScreenState
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.util.MediaTools
import com.cytetec.pro.util.ui.UiUtils
import com.cytetec.pro.util.ui.hide
import com.cytetec.pro.util.ui.show
import kotlinx.android.synthetic.main.activity_referrals.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class ReferralActivity : MvpLocalizedCompatActivity(), ReferralView {

    var profile: Profile? = null
    /**
     * Both initVars and initReferral assign this, so whichever ran last decides what the invite
     * button shares.
     */
    var referral: Referral? = null
    /**
     * Stays null until initVars runs; a copy click before then stores nothing but still shows the
     * toast.
     */
    private var clipboard: ClipboardManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_referrals)
        initToolbar()

        // With a referral whose text is "Join us", the body is "Join us", a blank line, then the
        // download links, and a subject is added only for a non-empty title. Without a referral,
        // the body is the download_app string, the app name, a colon, a blank line, then the
        // links.
        btn_invite.setOnClickListener {
            val sharingIntent = Intent()
            sharingIntent.action = Intent.ACTION_SEND

            val body =
                if (referral != null) {
                    referral?.let {
                        val body = "${it.text}\n\n${presenter.getDownloadLinks()}"
                        if (it.title.isNotEmpty()) {
                            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, it.title)
                        }
                        body
                    } ?: ""
                } else {
                    "${getString(R.string.download_app)} ${MediaTools.getAppName(this)}:\n\n${presenter.getDownloadLinks()}"
                }

            sharingIntent.putExtra(Intent.EXTRA_TEXT, body)
            sharingIntent.type = "text/plain"
            startActivity(Intent.createChooser(sharingIntent, resources.getString(R.string.share_with_friends)))
        }

        tv_copy.setOnClickListener {
            // Copies the field's current text, so the result depends on whether initReferral or
            // showPromo filled it last.
            val clip = ClipData.newPlainText("referral", ed_promo.text.toString())
            clipboard?.setPrimaryClip(clip)
            Toast.makeText(this, getString(R.string.referral_code_copied), Toast.LENGTH_LONG).show()
        }
    }

    override fun showPromo(promo: String) {
        ed_promo.setText(promo)
    }

    private fun initToolbar() {
        val actionToolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(actionToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.menu_invite)
    }

    override fun initReferral(referral: Referral?) {
        this.referral = referral
        // Only a non-null referral reveals bottom_container; the null branch below never shows it.
        referral?.let {
            bottom_container.show()
            if (it.content.isNotEmpty()) {
                tv_text.text = it.content
            }
            // An inactive referral, or an active one with an empty code, leaves the field
            // untouched and asks the presenter to activate it by referralId instead.
            if (it.isActive && it.code.isNotEmpty()) {
                ed_promo.setText(it.code)
            } else {
                presenter.activateReferralSystemRequest(it.referralId)
            }
        } ?: run {
            // With no referral there is no code to offer, so the promo field and the copy link are
            // hidden and a generic prompt is shown.
            tv_text.text = getString(R.string.send_link_to_friends)
            l_promo.hide()
            tv_copy.hide()
        }
    }

    override fun initVars(profile: Profile, referral: Referral?) {
        this.profile = profile
        this.referral = referral
        clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun showScreenState(screenState: ScreenState) {
        when (screenState) {
            is ScreenState.Loading -> {
                // Hides the keyboard before the loading overlay covers the screen.
                UiUtils.hideKeyboard(this, null)
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
            }
            is ScreenState.Warning -> {
                // Warning and every other non-error state only clear the overlay and show no
                // message.
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
            }
            is ScreenState.Error -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
                Toast.makeText(this, screenState.errorMessage, Toast.LENGTH_LONG).show()
                // Without a promo code there is nothing to show, so leave the screen
                val promo = ed_promo.text.toString()
                if (promo.trim().isEmpty()) finish()
            }
            else -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed()
        return true
    }

    /**
     * moxyPresenter creates the presenter lazily on first access and keeps it across configuration
     * changes; Koin supplies the instance.
     */
    val presenter by moxyPresenter { getKoin().get<ReferralPresenter>() }
}
