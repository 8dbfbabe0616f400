/*
 * Tests the messaging service under Robolectric against a local HTTP server that records the last
 * token posted for each user_id. Each test gets a freshly created service and server, and the
 * server is stopped afterwards. notifyUserIdReady stores user_id and server_url in EphemeralPrefs,
 * triggers the send, then polls the FCM_EPHEMERAL log until the last line begins with a success or
 * failure mark.
 */
package com.example.ephemeral

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
    private val server = SaveTokenServer.start()

    @After
    fun stopServer() = server.stop(0)

    private fun logs() = ShadowLog.getLogsForTag("FCM_EPHEMERAL").map { it.msg }

    // The service's last word, waited for at most 10 s while the request runs on its own thread
    private fun lastWord(): String {
        // Only the first character of the last line is checked, and after the last try the current
        // last line is returned anyway, so the assertion shows it.
        repeat(500) { if (logs().last()[0] in "✅❌") return logs().last(); Thread.sleep(20) }
        return logs().last()
    }

    private fun notifyUserIdReady(userId: Int, path: String = ""): String {
        service.getSharedPreferences("EphemeralPrefs", Context.MODE_PRIVATE).edit().putInt("user_id", userId)
            .putString("server_url", "http://127.0.0.1:${server.address.port}$path").commit()
        MyFirebaseMessagingService.notifyUserIdReady(service)
        return lastWord()
    }

    @Test
    fun createdServiceLogsNewTokensAndMessages() {
        service.onNewToken("abc")
        service.onMessageReceived(RemoteMessage())
        assertEquals(listOf("📱 Servicio FCM creado", "🆕 Nuevo token: abc", "❌ No hay user_id guardado", "📩 Notificación recibida"), logs())
    }

    @Test
    fun sendsTheStoredUsersTokenToTheServer() {
        assertEquals("✅ Token enviado: Token guardado para user_id 42", notifyUserIdReady(42))
        // The stub token is random per process, so it is read back from FirebaseMessaging instead
        // of being a fixed string.
        assertEquals(FirebaseMessaging.getInstance().token.result, SaveTokenServer.tokens[42])
        service.onNewToken("rotated")
        // Waits until the send for the rotated token has logged its result before the map is read.
        lastWord()
        assertEquals("rotated", SaveTokenServer.tokens[42])
    }

    @Test
    fun logsHttpErrors() {
        assertEquals("❌ Error HTTP: 404", notifyUserIdReady(7, "/missing"))
    }
}
