package expo.modules.livaracallservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.IOException
import java.net.HttpURLConnection
import java.net.HttpURLConnection.HTTP_BAD_GATEWAY
import java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT
import java.net.HttpURLConnection.HTTP_UNAVAILABLE
import java.net.URL
import org.json.JSONObject

class DeclineCallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callId = intent.getStringExtra("callId") ?: return
    val payload = IncomingCalls.read(context, callId) ?: return
    IncomingCalls.queueAction(context, payload, "decline")
    IncomingCalls.dismiss(context, callId)
    val token = payload.optString("declineToken")
    // A blank or over-long token skips the network call, but the decline was already queued and
    // the notification dismissed, so it is still recorded locally.
    if (token.isBlank() || token.length > 2048) return
    // goAsync keeps the broadcast alive off the main thread; the outer finally always calls
    // finish, even on failure.
    val pending = goAsync()
    Thread {
      try {
        val body = JSONObject().put("token", token).toString().toByteArray()
        val hosts = listOf("beta.primary.example", "beta.fallback.example")
        for (host in hosts) {
          val connection = URL("https://$host/_dorrenia_backend/api/notifications/mobile/call/decline")
            .openConnection() as HttpURLConnection
          var streamOpened = false
          try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 2_500
            connection.readTimeout = 2_000
            connection.instanceFollowRedirects = false
            connection.doOutput = true
            // The fixed length matches the encoded body exactly.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { streamOpened = true; it.write(body) }
            // Any response except 502, 503 or 504 ends the attempt; only those gateway errors move
            // on to the next host.
            if (connection.responseCode !in listOf(HTTP_BAD_GATEWAY, HTTP_UNAVAILABLE, HTTP_GATEWAY_TIMEOUT)) return@Thread
          } catch (e: IOException) {
            // Only retry on the next host if the body was never sent.
            if (streamOpened) return@Thread
          } finally {
            connection.disconnect()
          }
        }
      } catch (e: Exception) {
        // Best effort only.
      } finally {
        pending.finish()
      }
    }.start()
  }
}
