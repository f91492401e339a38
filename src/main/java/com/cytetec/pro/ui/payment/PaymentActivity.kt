/*
 * Keeps the list view in step with the payment list stored in ProfileRepository. The stored list
 * is shown at once. For an authorized profile, the client balances then replace it and it is shown
 * again. A tap reads the stored list at the tapped position, writes the choice into the profile
 * and closes the screen.
 */
package com.cytetec.pro.ui.payment

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.cytetec.pro.R
import com.cytetec.pro.data.model.PaymentType
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.network.response.ClientBalancesResult
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.data.repository.tenant.TenantRepository
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.util.business.BusinessUtils
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject

/**
 * The client's payment types, as the client balances give them, with the current one marked; a
 * tap makes it the profile's and closes. Opened from the drawer, the taxi screen and the shop
 * checkout, which show the choice on return.
 */
class PaymentActivity : MvpLocalizedCompatActivity() {
    private val profileRepository: ProfileRepository by inject()
    private val tenantRepository: TenantRepository by inject()
    private var disposable: Disposable? = null

    private val list get() = findViewById<ListView>(R.id.lv_payments)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payment)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.menu_payment_title)
        // The click reads the stored list again rather than the adapter, which holds only labels.
        // Positions agree because the rebuild in onSuccess is followed by showPayments.
        list.setOnItemClickListener { _, _, position, _ -> choose(profileRepository.getPaymentList()[position]) }
        showPayments()
        val profile = profileRepository.getProfile()
        // A guest gets no request and keeps whatever list is stored.
        if (profile.authorized) tenantRepository.getClientBalance(profile, object : RequestCallbackListener<ClientBalancesResult> {
            override fun onPreExecute(disposable: Disposable) {
                this@PaymentActivity.disposable = disposable
            }

            // Cash, the card terminal where the app offers it, and each saved card.
            override fun onSuccess(result: ClientBalancesResult) {
                // The stored list is rebuilt from scratch, so types that are no longer returned
                // drop out.
                profileRepository.deletePaymentList()
                profileRepository.addPaymentType("CASH", "CASH", null, null, null)
                if (preferencesHelper.isPrefEnabled("DISPLAY_CARD_TERMINAL"))
                    profileRepository.addPaymentType("CARD_TERMINAL", "CARD_TERMINAL", null, null, null)
                result.cards.forEach { profileRepository.addPaymentType(it, "CARD", null, null, null) }
                showPayments()
            }

            // On failure the stored list stays as shown.
            override fun onError(throwable: Throwable) {}
            override fun onPostExecute() {}
        })
    }

    override fun onDestroy() {
        // Disposes a balance request still running when the screen goes.
        disposable?.dispose()
        super.onDestroy()
    }

    private fun showPayments() {
        val profile = profileRepository.getProfile()
        val payments = profileRepository.getPaymentList()
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, payments.map {
            val label = BusinessUtils.getPaymentLabel(this, it.paymentType)
            // Cash and terminal are stored with the type as their id and show the label alone; a
            // card shows its label followed by its id.
            if (it.paymentId == it.paymentType) label else "$label ${it.paymentId}"
        })
        // A card or corporate entry also needs its id to match the profile's pan or company, so of
        // several cards only the profile's is marked. No match leaves the list unchecked.
        val current = payments.indexOfFirst {
            it.paymentType == profile.paymentType && when (it.paymentType) {
                "CARD" -> it.paymentId == profile.pan
                "CORP_BALANCE" -> it.paymentId == profile.company
                else -> true
            }
        }
        if (current >= 0) list.setItemChecked(current, true)
    }

    private fun choose(payment: PaymentType) {
        val profile = profileRepository.getProfile()
        profile.paymentType = payment.paymentType
        // Other types leave pan and company as they were.
        when (payment.paymentType) {
            "CARD" -> profile.pan = payment.paymentId
            "CORP_BALANCE" -> profile.company = payment.paymentId
        }
        profileRepository.updateProfile(profile)
        finish()
    }
}
