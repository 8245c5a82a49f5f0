/*
 * Starts a call through the call services module, builds the ongoing call service from the start
 * intent it recorded, attaches WebRTC tracks, then fires the End action of that service's
 * foreground notification. Broadcasts copied from the action's intent, but with another token or
 * with the owner extra removed, must leave the call, its wake lock, its tracks and the service
 * untouched. Only the action's own pending intent ends the call. startCall's result is read only
 * after the service has been created and started, and the tracks are registered with setTracks
 * before End so their release can be observed.
 */
package expo.modules.livaracallservices

import android.Manifest
import android.content.Intent
import android.os.Looper
import com.oney.WebRTCModule.WebRTCModule
import org.dorrenia.rn.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The End action of the ongoing call notification, on a call started from the app's start. */
@RunWith(RobolectricTestRunner::class)
class EndCallReceiverTest {
  /**
   * Identity of the call: passed to startCall and setTracks, and expected back in the stopped
   * event body.
   */
  private val token = "0123abcd-4567-89ab-cdef-0123456789ab"
  private val app get() = AppStart.application

  /**
   * Runs the work posted to the paused main looper, so async module calls settle and broadcasts
   * are delivered before the assertions read their effects.
   */
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  @Test
  fun endActionEndsOnlyItsCall() {
    AppStart.launch()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val calls = AppStart.module("DorreniaCallServices")
    val stopped = mutableListOf<Map<String, Any?>?>()
    // Every stopped event body is collected; the test expects none from the altered broadcasts and
    // exactly one, with reason "ended", from End.
    calls.addListener("stopped") { stopped += it }
    val started = calls.callAsync("startCall", token, "en", false).also { idle() }
    // nextStartedService is the intent startCall handed to the system; building the service from
    // it reproduces the start the platform would perform.
    val service = Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 0).also { idle() }
    assertEquals(true, started.value)
    val rtc = app.reactHost.currentReactContext!!.getNativeModule(WebRTCModule::class.java)!!
    // Both an audio and a video track are requested, so End is checked to disable and drop every
    // kind of track, not only audio.
    val tracks = rtc.getUserMedia(audio = true, video = true).map { rtc.track(it)!! }
    calls.callAsync("setTracks", token, tracks.map { it.id }).also { idle() }
    // The most recent wake lock is the one the call took; it must stay held through the ignored
    // broadcasts and be released by End.
    val wake = ShadowPowerManager.getLatestWakeLock()
    // single() also pins the notification to exactly one action.
    val end = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
    // savedIntent is the broadcast intent wrapped by the PendingIntent; copies of it let the test
    // send altered versions.
    val intent = shadowOf(end).savedIntent

    // An End for another token, or without owner, changes nothing.
    app.sendBroadcast(Intent(intent).putExtra("token", token.reversed()))
    app.sendBroadcast(Intent(intent).apply { removeExtra("owner") })
    idle()
    assertEquals(emptyList<Any>(), stopped)
    assertTrue(wake.isHeld && tracks.all { it.enabled && rtc.track(it.id) != null })
    assertFalse(shadowOf(service.get()).isStoppedBySelf)

    // Sending the PendingIntent itself delivers the untouched extras, token and owner included.
    end.send()
    idle()
    assertEquals(listOf(mapOf("token" to token, "reason" to "ended")), stopped)
    assertTrue(tracks.none { it.enabled || rtc.track(it.id) != null })
    assertFalse(wake.isHeld)
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // Destroying the controller after the self stop finishes the service lifecycle as the system
    // would.
    service.destroy()
  }
}
