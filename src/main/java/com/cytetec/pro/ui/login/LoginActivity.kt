/*
 * Signs in by phone in two steps. requestCode asks the back end to send an SMS and, on success,
 * stores the phone and shows the code entry. confirm sends that stored phone with the entered code
 * and closes the screen on success. While the screen is started, a broadcast receiver takes a code
 * read from an SMS, puts it in the field, and confirms at once. Both requests go through Callback,
 * which blocks its button while running and shows errors on the field. Pending requests are
 * disposed when the screen is destroyed.
 */
package com.cytetec.pro.ui.login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.cytetec.pro.R
import com.cytetec.pro.data.network.RequestCallbackListener
import com.cytetec.pro.data.repository.profile.ProfileRepository
import com.cytetec.pro.ui.base.MvpLocalizedCompatActivity
import com.cytetec.pro.util.ErrorUtils
import com.cytetec.pro.util.ui.show
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import org.koin.android.ext.android.inject

/**
 * Sign-in by phone: the back end sends a code by SMS, and the confirmed code signs the stored
 * profile in. A caller that allows it ("arg_allow_back_action") can be returned to without signing in.
 */
class LoginActivity : MvpLocalizedCompatActivity() {

    private val profileRepository: ProfileRepository by inject()
    private val requests = CompositeDisposable()
    /**
     * Read once from the starting intent, and false when the extra is absent.
     */
    private val allowBack by lazy { intent.getBooleanExtra("arg_allow_back_action", false) }
    // The phone the last code was sent to
    private var phone = ""

    // SmsBroadcastReceiver hands on the code it read from the SMS.
    private val smsCodeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores a missing or empty code, so only a real code triggers confirm.
            intent.getStringExtra("sms_code")?.takeIf { it.isNotEmpty() }?.let {
                findViewById<EditText>(R.id.et_code).setText(it)
                confirm()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = getString(R.string.sign_in_title)
        // The up arrow is shown only when leaving without signing in is allowed.
        supportActionBar?.setDisplayHomeAsUpEnabled(allowBack)
        findViewById<View>(R.id.btn_get_code).setOnClickListener { requestCode() }
        findViewById<View>(R.id.btn_confirm).setOnClickListener { confirm() }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("auth_broadcast_sms_code")
        // Android 13 (API 33) added the export flag. RECEIVER_NOT_EXPORTED keeps the receiver from
        // getting broadcasts sent by other apps.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(smsCodeReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(smsCodeReceiver, filter)
    }

    override fun onStop() {
        // Paired with the registration in onStart, so a code that arrives while the screen is
        // stopped is not picked up.
        unregisterReceiver(smsCodeReceiver)
        super.onStop()
    }

    private fun requestCode() {
        val field = findViewById<EditText>(R.id.et_phone)
        // The phone is read from the field again when the answer arrives. If the user edits it
        // meanwhile, the edited text is the one stored.
        profileRepository.requestSmsCode(field.text.toString(), Callback(field, R.id.btn_get_code) {
            phone = field.text.toString()
            findViewById<View>(R.id.l_code).show()
            findViewById<View>(R.id.et_code).requestFocus()
        })
    }

    private fun confirm() {
        val field = findViewById<EditText>(R.id.et_code)
        // Uses the phone from the last successful requestCode, not the current field text. The
        // result itself is ignored and the screen just finishes.
        profileRepository.confirmSmsCode(phone, field.text.toString(), Callback(field, R.id.btn_confirm) { finish() })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onBackPressed() {
        // Without permission, back does nothing and the user must sign in or use the toolbar's up
        // action if shown.
        if (allowBack) super.onBackPressed()
    }

    override fun onDestroy() {
        // Cancels any requests still running, so their callbacks no longer touch the finished
        // screen.
        requests.dispose()
        super.onDestroy()
    }

    /**
     * The button waits while its request runs; a refusal is shown on the field it concerns.
     */
    private inner class Callback<T>(
        private val field: EditText,
        private val buttonId: Int,
        private val onResult: (T) -> Unit
    ) : RequestCallbackListener<T> {
        override fun onPreExecute(disposable: Disposable) {
            // The disposable is kept for onDestroy, and the button stays disabled until
            // onPostExecute, which stops repeated taps from sending the request twice.
            requests.add(disposable)
            findViewById<View>(buttonId).isEnabled = false
        }

        override fun onSuccess(result: T) = onResult(result)

        override fun onError(throwable: Throwable) {
            // ErrorUtils turns the failure into text that is shown as the field's error.
            field.error = ErrorUtils.getMessage(this@LoginActivity, throwable)
        }

        override fun onPostExecute() {
            // Re-enables the button that onPreExecute disabled.
            findViewById<View>(buttonId).isEnabled = true
        }
    }
}
