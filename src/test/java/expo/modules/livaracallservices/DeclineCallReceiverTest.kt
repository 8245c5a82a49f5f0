/*
 * Runs the Decline action of an incoming call end to end: one HttpServer per backend host answers
 * the decline path with a chosen status and records each request's Authorization header and body.
 * decline() binds incoming calls, shows a call carrying the token, sends the broadcast the
 * notification would send, and waits for the receiver's async result. It then checks that the
 * action reads "decline", the call is gone and no notification is left. The tests check that a 503
 * moves on to the fallback host, that any other status stops, and that a blank token posts
 * nothing.
 */
package expo.modules.livaracallservices

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import org.dorrenia.rn.AppStart
import org.dorrenia.rn.LocalHosts
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Decline action of an incoming call, sent to DeclineCallReceiver as its notification sends it. */
@RunWith(RobolectricTestRunner::class)
class DeclineCallReceiverTest {
  private val app get() = AppStart.application
  private val hosts = listOf("beta.primary.example", "beta.fallback.example")
  /** Per host: "<Authorization> <body>" of each request. */
  private val seen = hosts.associateWith { mutableListOf<String>() }
  private val servers = mutableListOf<HttpServer>()

  @After
  fun stop() {
    hosts.forEach(LocalHosts::unmap)
    servers.forEach { it.stop(0) }
  }

  /** Stages a call with [token], serves [codes] on the hosts, declines and waits for the receiver. */
  private fun decline(token: String, vararg codes: Int) {
    // The id follows the number of codes, so "call-0002" for two codes and "call-0000" for none.
    val id = "call-000${codes.size}"
    // zip stops at the shorter list, so only hosts with a code get a server; decline(" ") starts
    // none.
    hosts.zip(codes.toList()).forEach { (host, code) ->
      val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
      server.createContext("/_dorrenia_backend/api/notifications/mobile/call/decline") { exchange ->
        val body = exchange.requestBody.readBytes().decodeToString()
        // Synchronized because each server's handler runs on its own thread.
        synchronized(seen) { seen.getValue(host) += "${exchange.requestHeaders.getFirst("Authorization")} $body" }
        // Sends the status with no body and closes the exchange at once.
        exchange.sendResponseHeaders(code, -1).also { exchange.close() }
      }
      servers += server.also { it.start() }
      LocalHosts.map(host, server.address.port)
    }
    val calls = AppStart.module("DorreniaCallServices")
    calls.call("bindIncomingCalls", """{"userId":7,"deviceId":"device-0001","appInstanceId":"install-0001","enabled":true}""")
    val call = mapOf(
      "type" to "call", "callId" to id, "dialogId" to "5", "recipientUserId" to "7",
      "recipientDeviceId" to "device-0001", "mobileRegistrationId" to "install-0001", "declineToken" to token,
    )
    assertTrue(IncomingCalls.show(app, call, System.currentTimeMillis()))
    // The action "decline:<id>" matches what the call's notification sends.
    app.sendBroadcast(Intent(app, DeclineCallReceiver::class.java).setAction("decline:$id").putExtra("callId", id))
    shadowOf(Looper.getMainLooper()).idle()
    val receiver = shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.first { it is DeclineCallReceiver }
    // Waits up to 10 s for the pending result when the receiver went async, so the requests are
    // done before the checks.
    shadowOf(receiver).originalPendingResult?.let { shadowOf(it).future.get(10, TimeUnit.SECONDS) }
    assertEquals("decline", JSONObject(calls.call("takeIncomingCallAction") as String).getString("action"))
    assertNull(IncomingCalls.read(app, id))
    assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
  }

  @Test
  fun postsTheTokenToThePrimaryHostThenTheFallbackOn503() {
    decline("t1", 503, 200)
    // Each host got the token once, as a Bearer header and as the JSON body.
    assertEquals(hosts.associateWith { listOf("""Bearer t1 {"token":"t1"}""") }, seen)
  }

  @Test
  fun anyOtherAnswerStopsAndABlankTokenPostsNothing() {
    decline("t2", 500, 200)
    // A 500 from the primary host ends the attempt, so the fallback host sees nothing.
    assertEquals(mapOf(hosts[0] to listOf("""Bearer t2 {"token":"t2"}"""), hosts[1] to listOf()), seen)
    seen.values.forEach { it.clear() }
    // With a blank token no server runs and none is needed: nothing is posted, yet the call is
    // still dismissed.
    decline(" ")
    assertEquals(hosts.associateWith { listOf<String>() }, seen)
  }
}
