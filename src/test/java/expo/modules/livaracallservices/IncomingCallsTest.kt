/*
 * Feeds data messages to DorreniaMessagingService the way the messaging library delivers them and
 * checks what the module shows and stores. A call push for the bound user and device posts a
 * call-style full-screen notification and stores the call for readIncomingCall; call_cancel
 * removes both. Pushes for another recipient, sent 61 s ago or 31 s ahead, for a muted dialog or
 * during do-not-disturb leave nothing posted or stored, while non-call messages pass to the base
 * handling. Further tests cover localized bodies, the answer action queue and its expiry, staging
 * and restoring, rebinding, and ringtone and vibration per call id.
 */
package expo.modules.livaracallservices

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Vibrator
import com.google.firebase.messaging.RemoteMessage
import org.dorrenia.rn.AppStart
import org.dorrenia.rn.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Jobs 16 and 19: the incoming call push and the IncomingCalls calls the module exposes. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallsTest {
  private val app = AppStart.application
  private val calls = AppStart.module("DorreniaCallServices")
  /**
   * A getter, so each read reflects posts and cancellations made since.
   */
  private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
  /**
   * userId, deviceId and appInstanceId match recipientUserId, recipientDeviceId and
   * mobileRegistrationId in call(), so default pushes target this device.
   */
  private val bindingJson = """{"userId":7,"deviceId":"device-0001","appInstanceId":"install-0001","enabled":true}"""

  /**
   * Builds a call push; extra entries replace defaults because the right-hand map wins in +.
   */
  private fun call(id: String, type: String = "call", vararg extra: Pair<String, String>) = mapOf(
    "type" to type, "callId" to id, "dialogId" to "5", "title" to "Ada", "body" to "Incoming video call",
    "recipientUserId" to "7", "recipientDeviceId" to "device-0001", "mobileRegistrationId" to "install-0001",
  ) + extra

  /** Delivers a message sent [age] ms ago to the app's messaging service as Firebase does. */
  private fun push(data: Map<String, String>, age: Long = 0) =
    Robolectric.setupService(DorreniaMessagingService::class.java).also { service ->
      val sent = System.currentTimeMillis() - age
      // The builder sets no sent time, so its data is copied into a Bundle with google.sent_time
      // added, which RemoteMessage reads as the sent time.
      val built = RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build()
      service.onMessageReceived(RemoteMessage(Bundle().apply { built.data.forEach(::putString); putLong("google.sent_time", sent) }))
    }

  /**
   * Null when no call is stored under the id, otherwise the stored call as JSON.
   */
  private fun read(id: String) = calls.call("readIncomingCall", id)?.let { JSONObject(it as String) }

  @Test
  fun callPushPostsCallStyleNotificationAndCancelDismisses() {
    calls.call("bindIncomingCalls", bindingJson)
    push(call("call-0001"))
    val notification = posted.single()
    // The template extra names the CallStyle class, so the notification uses that style.
    assertEquals("android.app.Notification\$CallStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE))
    assertTrue(notification.fullScreenIntent != null && notification.category == Notification.CATEGORY_CALL)
    assertEquals("Incoming video call", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    assertEquals("Ada", read("call-0001")?.getString("title"))
    // The cancel names the call by the same callId.
    push(call("call-0001", "call_cancel"))
    assertTrue(posted.isEmpty())
    assertNull(read("call-0001"))
  }

  @Test
  fun pushNotShownForOtherRecipientMutesDndOrBadSentTime() {
    calls.call("bindIncomingCalls", bindingJson)
    push(call("other-user", extra = arrayOf("recipientUserId" to "8")))
    push(call("other-device", extra = arrayOf("recipientDeviceId" to "device-0002")))
    // A push 61 s old is dropped; -31_000 puts the sent time 31 s in the future.
    push(call("expired-0"), 61_000)
    push(call("far-future"), -31_000)
    // Dialog 5 is the dialogId of every call() push.
    calls.call("setIncomingCallPreferences", """{"mutedDialogIds":[5]}""")
    push(call("muted-dialog"))
    // dndUntil one minute ahead keeps do-not-disturb active for the next push.
    calls.call("setIncomingCallPreferences", """{"dndUntil":${System.currentTimeMillis() + 60_000}}""")
    push(call("do-not-disturb"))
    assertTrue(posted.isEmpty())
    // None was stored either, so a dropped push leaves no state behind.
    listOf("other-user", "other-device", "expired-0", "far-future", "muted-dialog", "do-not-disturb").forEach { assertNull(read(it)) }
  }

  @Test
  @Config(qualifiers = "fa")
  fun bodyFollowsTheSystemLanguageEnglishForAnUnsupportedOneAndUnknownTextAsSent() {
    calls.call("bindIncomingCalls", bindingJson)
    push(call("call-0020"))
    // "xx" is not a supported language, so the body falls back to English.
    calls.call("setIncomingCallPreferences", """{"language":"xx"}""")
    push(call("call-0021"))
    // A body other than the known default text is shown exactly as sent.
    push(call("call-0022", extra = arrayOf("body" to "Ada is calling")))
    val bodies = posted.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
    // Compared as a set, because the order of posted notifications is not asserted.
    assertEquals(setOf("تماس تصویری ورودی", "Incoming video call", "Ada is calling"), bodies.toSet())
  }

  @Test
  fun otherMessagesGoToExpoNotifications() {
    calls.call("bindIncomingCalls", bindingJson)
    val service = push(call("call-0002", "message"))
    // A message without any type must also reach the base handling.
    service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").addData("body", "hi").build())
    // Both messages were passed on; null is the second one's missing type.
    assertEquals(listOf("message", null), service.receivedMessages.map { it.data["type"] })
    assertTrue(posted.isEmpty())
  }

  @Test
  fun answerQueuesActionTakenOnceAndLaunchesApp() {
    calls.call("bindIncomingCalls", bindingJson)
    push(call("call-0003"))
    calls.call("answerIncomingCall", "call-0003")
    val launched = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launched.component?.className)
    // The extra marks the launch as a call action for MainActivity.
    assertTrue(launched.getBooleanExtra("dorreniaCallAction", false))
    assertNull(read("call-0003"))
    val action = JSONObject(calls.call("takeIncomingCallAction") as String)
    assertEquals("answer" to "call-0003", action.getString("action") to action.getString("callId"))
    // An action is handed out only once.
    assertNull(calls.call("takeIncomingCallAction"))
    // An action whose call expired before it was taken is dropped.
    push(call("call-0004"), 58_000)
    val expires = read("call-0004")!!.getLong("expiresAt")
    calls.call("answerIncomingCall", "call-0004")
    // Sleeps until 20 ms past expiresAt; coerceAtLeast avoids a negative sleep if that moment has
    // already passed.
    Thread.sleep((expires - System.currentTimeMillis() + 20).coerceAtLeast(0))
    assertNull(calls.call("takeIncomingCallAction"))
  }

  @Test
  fun stagedCallRestoresAndBindWithChangedDeviceClearsIt() {
    calls.call("bindIncomingCalls", bindingJson)
    // Staging stores the call without posting any notification.
    calls.call("stageIncomingCall", "call-0005", 5, "Ada", false)
    assertTrue(posted.isEmpty())
    calls.call("restoreIncomingCall", "call-0005")
    // Staged with false, so the voice call text is shown.
    assertEquals("Incoming voice call", posted.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    calls.call("bindIncomingCalls", bindingJson)
    // Rebinding with the same identity keeps the notification.
    assertEquals(1, posted.size)
    calls.call("bindIncomingCalls", bindingJson.replace("device-0001", "device-0002"))
    // A binding for another device clears it.
    assertTrue(posted.isEmpty())
  }

  @Test
  fun ringtoneAndVibrationStartAndStopForTheirCallOnly() {
    val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    // Without a playable ringtone (getRingtone gives null) the call still vibrates.
    calls.call("startRingtone", "call-0006")
    // Vibration starts even when no ringtone can play.
    assertTrue(vibrator.isVibrating)
    calls.call("stopRingtone", "call-0006")
    assertTrue(!vibrator.isVibrating)
    val players = mutableListOf<MediaPlayer>()
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    val ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    // Registering media info for the default ringtone URI lets ShadowMediaPlayer prepare and play
    // it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), ShadowMediaPlayer.MediaInfo(1000, 0))
    // A nonzero ring volume, so playback is expected.
    app.getSystemService(AudioManager::class.java).setStreamVolume(AudioManager.STREAM_RING, 5, 0)
    calls.call("startRingtone", "call-0007")
    val playing = { players.count { it.isPlaying } }
    // A repeat index of 0 means the vibration pattern loops from its start.
    assertTrue(playing() == 1 && vibrator.isVibrating && vibrator.repeat == 0)
    // Stopping another call id leaves this call ringing.
    calls.call("stopRingtone", "call-0008")
    assertTrue(playing() == 1 && vibrator.isVibrating)
    calls.call("stopRingtone", "call-0007")
    assertTrue(playing() == 0 && !vibrator.isVibrating)
  }
}
