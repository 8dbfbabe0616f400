// Stand-in for Firebase Cloud Messaging: this install's token is made at random once per process.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging {
    /**
     * Already finished here, unlike Firebase, whose token task may still be pending.
     */
    val token = Task(installToken)

    companion object {
        private val installToken = UUID.randomUUID().toString()

        fun getInstance() = FirebaseMessaging()
    }
}

class RemoteMessage

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?) = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}
