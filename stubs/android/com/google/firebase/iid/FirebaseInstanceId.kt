// Stand-in for Firebase Instance ID (the push-token server is unreachable from here). It issues
// an id and token once and keeps them on the device, as the real one caches its token.
package com.google.firebase.iid

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor(private val context: Context) {

    val instanceId: Task<InstanceIdResult>
        get() {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val id = prefs.getString(KEY_ID, null) ?: UUID.randomUUID().toString().replace("-", "").take(22)
            val token = prefs.getString(KEY_TOKEN, null) ?: "$id:${UUID.randomUUID()}"
            prefs.edit().putString(KEY_ID, id).putString(KEY_TOKEN, token).apply()
            return Tasks.forResult(InstanceIdResult(id, token))
        }

    companion object {
        private const val PREFS = "firebase_instance_id"
        private const val KEY_ID = "id"
        private const val KEY_TOKEN = "token"
        private var instance: FirebaseInstanceId? = null

        // The real library finds the app through a manifest-declared provider; the stand-in asks
        // the running process for its Application instead.
        @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseInstanceId = instance ?: FirebaseInstanceId(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Application
        ).also { instance = it }
    }
}
