package com.cytetec.pro.services.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import java.util.regex.Pattern

/**
 * A broadcast receiver who listens for incoming SMS
 */
class SmsBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            // The non-null assertion throws if the intent carries no extras.
            val status = extras!![SmsRetriever.EXTRA_STATUS] as Status
            val intentAuth = Intent("auth_broadcast_sms_code")
            // The package is set so only this app receives the code.
            intentAuth.setPackage(context.packageName)
            // On any status other than SUCCESS, the broadcast goes out without sms_code.
            if (status.status.statusCode == CommonStatusCodes.SUCCESS) {
                val message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String?
                intentAuth.putExtra("sms_code", extractDigits(message))
            }
            context.sendBroadcast(intentAuth)
        }
    }

    companion object {
        /**
         * Find 6 digits in string
         *
         * @param string - sms code in string format
         * @return - first group of 6 digits, or an empty string if there is none
         */
        fun extractDigits(string: String?): String {
            val pattern = Pattern.compile("(\\d{6})")
            val matcher = pattern.matcher(string)
            // group(0) is the first run of six digits, so "Code 1234567" gives "123456".
            return if (matcher.find()) matcher.group(0) else ""
        }
    }
}
