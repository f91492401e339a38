// The views of layout activity_referrals under the names ReferralActivity uses, written by hand in
// place of the removed Kotlin Android Extensions plugin.
@file:Suppress("ObjectPropertyName")

package kotlinx.android.synthetic.main.activity_referrals

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.cytetec.pro.R
import com.google.android.material.textfield.TextInputLayout

val Activity.btn_invite: Button get() = findViewById(R.id.btn_invite)
val Activity.tv_copy: TextView get() = findViewById(R.id.tv_copy)
val Activity.ed_promo: EditText get() = findViewById(R.id.ed_promo)
val Activity.bottom_container: View get() = findViewById(R.id.bottom_container)
val Activity.tv_text: TextView get() = findViewById(R.id.tv_text)
val Activity.l_promo: TextInputLayout get() = findViewById(R.id.l_promo)
val Activity.fullscreen_dialog: View get() = findViewById(R.id.fullscreen_dialog)
