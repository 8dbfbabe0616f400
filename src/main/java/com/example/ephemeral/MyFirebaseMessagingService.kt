/*
 * Uploads this device's Firebase Cloud Messaging token to a remote server in a POST, together with
 * a user id read from shared preferences. The preferences handle sits in the companion object and
 * is shared by every call. It is set when the service is created, or fetched lazily by the static
 * methods. Tokens reach the upload from two paths: onNewToken when Firebase issues one, and
 * notifyUserIdReady, which asks Firebase for the current token. Each upload runs on its own
 * thread, and its outcome is only logged.
 */
package com.example.ephemeral

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object { private const val LOG_TAG = "FCM_EPHEMERAL"
        /**
         * Stays null until initialize runs or a static method fetches the same preferences file on
         * first use.
         */
        private var sharedPrefs: SharedPreferences? = null
        private var lastToken: String? = null

        fun initialize(context: Context) {
            sharedPrefs = context.getSharedPreferences("EphemeralPrefs", Context.MODE_PRIVATE)
        }

        /**
         * Call this once user_id has been saved, so that a token issued before then still reaches
         * the server. The token arrives later in the listener, and a failed fetch is only logged.
         */
        fun notifyUserIdReady(context: Context) {
            Log.d(LOG_TAG, "📣 notifyUserIdReady llamado")
            if (sharedPrefs == null) sharedPrefs = context.getSharedPreferences("EphemeralPrefs", Context.MODE_PRIVATE)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    Log.d(LOG_TAG, "📤 Token actual: $token")
                    sendTokenToServer(context, token)
                } else Log.e(LOG_TAG, "❌ Error obteniendo token: ${task.exception?.message}")
            }
        }

        private fun sendTokenToServer(context: Context, token: String) {
            val prefs = sharedPrefs ?: context.getSharedPreferences("EphemeralPrefs", Context.MODE_PRIVATE)
            // A missing key yields 0, which counts as no user, so nothing is sent until a later
            // call.
            val userId = prefs.getInt("user_id", 0)
            if (userId == 0) { Log.e(LOG_TAG, "❌ No hay user_id guardado"); return }
            
            // Android forbids network calls on the main thread, so the request runs here and the
            // caller never sees its result.
            Thread {
                var conn: HttpURLConnection? = null
                try {
                    // Without server_url the default base is used, giving the default base
                    // followed by /ephemeral/save_token.php.
                    val url = URL(prefs.getString("server_url", "https://api.ephemeral-server.example") + "/ephemeral/save_token.php")
                    conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    // Form body, for example user_id=42&token=abc.
                    val postData = "user_id=$userId&token=$token"
                    conn.outputStream.write(postData.toByteArray())
                    // Reading the code sends the request and waits for a reply. Only 200 counts as
                    // success, so even 201 is logged as an error.
                    val responseCode = conn.responseCode
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        val response = conn.inputStream.bufferedReader().use { it.readText() }
                        Log.d(LOG_TAG, "✅ Token enviado: $response")
                    } else Log.e(LOG_TAG, "❌ Error HTTP: $responseCode")
                } catch (e: Exception) { Log.e(LOG_TAG, "❌ Excepción: ${e.message}") } finally {
                    // Always release the connection, also after a failure
                    conn?.disconnect()
                }
            }.start()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // This sets up the preferences before any onNewToken call needs them.
        initialize(this)
        Log.d(LOG_TAG, "📱 Servicio FCM creado")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(LOG_TAG, "🆕 Nuevo token: $token")
        lastToken = token
        sendTokenToServer(this, token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(LOG_TAG, "📩 Notificación recibida")
    }
}
