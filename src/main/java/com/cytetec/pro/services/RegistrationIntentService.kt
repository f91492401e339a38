/*
 * Requests the Firebase instance ID token in the background and saves it under "device_token" in
 * the "preferences" shared preferences once the asynchronous task finishes. On Android O and newer
 * the service first goes to the foreground with a silent notification from createNotification,
 * then stops itself. After starting the request it marks "is_token_send" in PreferencesHelper's
 * prefs and sends a local "registrationComplete" broadcast.
 */
package com.cytetec.pro.services

import android.annotation.TargetApi
import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.cytetec.pro.R
import com.cytetec.pro.data.PreferencesHelper

import timber.log.Timber

/**
 * IntentService for get token from firebase
 */
class RegistrationIntentService : IntentService(TAG) {
    /**
     * Holds the latest token, written only inside the completion listener, so it stays null until
     * the Firebase task succeeds.
     */
    private var token: String? = null

    companion object {
        private val TAG = "RegIntentService"
        private val TOPICS = arrayOf("global")
        private val CHANNEL_ID = "channel for firebase registration service"
        private val NOTIFICATION_ID = 10
    }

    override fun onHandleIntent(intent: Intent?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android O and newer require a foreground notification for background services
            // started this way. This call needs createNotification, which builds one only on those
            // versions.
            startForeground(NOTIFICATION_ID, createNotification())
        }
        val context = applicationContext
        val mySP = PreferencesHelper(context).prefs
        val registrationComplete = Intent("registrationComplete")
        try {
            val instanceID = FirebaseInstanceId.getInstance()
            // The listener runs later, on completion of the task, so the code below it runs before
            // any token is known.
            instanceID.instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    // On failure the warning is logged and nothing is stored, so an earlier
                    // "device_token" value is kept.
                    if (!task.isSuccessful) {
                        Timber.w("getInstanceId failed: %s", task.exception)
                        return
                    }
                    // Get new Instance ID token
                    token = task.result?.token
                    getSharedPreferences("preferences", MODE_PRIVATE).edit().putString("device_token", token).apply()
                }
            })
            // The flag is set once the listener is registered, so true means the request started
            // without throwing, not that a token was saved.
            mySP.edit().putBoolean("is_token_send", true).apply()
        } catch (e: Exception) {
            e.printStackTrace()
            // Reached only if getting the instance or registering the listener throws.
            mySP.edit().putBoolean("is_token_send", false).apply()
        }
        // The broadcast is sent on every path, success or exception, so receivers cannot tell the
        // outcome from it alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopSelf()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        var notification: Notification? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps the channel silent and hidden, and lights and vibration are
            // switched off below as well.
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notifications_service_channel)+" #2", NotificationManager.IMPORTANCE_NONE)
            channel.enableLights(false)
            channel.lightColor = Color.RED
            channel.enableVibration(false)
            nm.createNotificationChannel(channel)

            val builder = Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.push)
                .setContentText(getString(R.string.service_registration_text))
            notification = builder.build()
        }
        return notification!!
    }
}
