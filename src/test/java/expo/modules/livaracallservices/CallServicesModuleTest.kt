/*
 * Calls DorreniaCallServices through the host as the app's JavaScript does, idling the main looper
 * after each async call because the module posts its work there. runService builds and starts
 * OngoingCallService from the intent the module asked Android to start, so a startCall promise can
 * settle. The tests cover a call ended from its notification, refused starts, a host destroyed
 * while a start is queued, the incoming call store, and back navigation reaching the activity.
 */
package expo.modules.livaracallservices

import android.Manifest
import android.os.Looper
import android.view.ViewGroup
import com.oney.WebRTCModule.WebRTCModule
import expo.modules.kotlin.HostPromise
import expo.modules.kotlin.ModuleHolder
import org.dorrenia.rn.AppStart
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DorreniaCallServices as the app's JavaScript reaches it through the host. */
@RunWith(RobolectricTestRunner::class)
class CallServicesModuleTest {
  private val token = "0123abcd-4567-89ab-cdef-0123456789ab"
  private val app get() = AppStart.application
  private val stopped = mutableListOf<Map<String, Any?>?>()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Each call adds a listener that appends every "stopped" body to the shared list.
   */
  private fun calls(): ModuleHolder =
    AppStart.module("DorreniaCallServices").also { it.addListener("stopped") { body -> stopped += body } }

  /**
   * Idling after the call runs the posted work, so the promise is settled if the module settles it
   * at once.
   */
  private fun ModuleHolder.async(name: String, vararg args: Any?): HostPromise =
    callAsync(name, *args).also { idle() }

  /** Creates and starts the service the module asked for, as Android would. */
  private fun runService() =
    Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)
      .create().startCommand(0, 0).also { idle() }

  @Test
  fun startsACallThatEndsFromItsNotification() {
    AppStart.launch()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val calls = calls()
    val started = calls.async("startCall", token, "en", false)
    // The promise waits for the service to report ready, which needs the service to be created and
    // started.
    assertFalse(started.isSettled)
    val service = runService()
    assertEquals(true, started.value)
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Ongoing call", notification.extras.getString("android.title"))

    val rtc = app.reactHost.currentReactContext!!.getNativeModule(WebRTCModule::class.java)!!
    val tracks = rtc.getUserMedia(audio = true, video = true)
    // Nine made-up ids are refused; the ids returned by getUserMedia are accepted.
    assertEquals(false, calls.async("setTracks", token, List(9) { "track$it" }).value)
    assertEquals(true, calls.async("setTracks", token, tracks).value)
    // The camera permission comes first, since promoting to camera checks it.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    assertEquals(true, calls.async("promoteCamera", token).value)

    // The first action is End; EndCallReceiver finishes the call with reason "ended", which fires
    // the stopped event, releases the tracks and stops the service.
    notification.actions[0].actionIntent.send()
    idle()
    assertEquals(listOf(mapOf("token" to token, "reason" to "ended")), stopped)
    assertTrue(tracks.all { rtc.track(it) == null })
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    // stopCall settles only once the service is destroyed.
    val stop = calls.async("stopCall", token)
    assertFalse(stop.isSettled)
    service.destroy()
    assertTrue(stop.isSettled)
  }

  @Test
  fun refusesBadTokenLanguageOrPermission() {
    AppStart.launch()
    val calls = calls()
    // BackPreviewConstant gives 3 here, so the runner's SDK is API 34 or newer.
    assertEquals(3, calls.constants["backPreview"])
    assertTrue("fa" in calls.constants["supportedLanguages"] as List<*>)
    // Refused in turn: no microphone permission, the camera asked without its permission, a token
    // with its last character changed to 'g', and an unsupported language; none starts a service.
    assertEquals(false, calls.async("startCall", token, "en", false).value)
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    assertEquals(false, calls.async("startCall", token, "en", true).value)
    assertEquals(false, calls.async("startCall", token.drop(1) + "g", "en", false).value)
    assertEquals(false, calls.async("startCall", token, "pt-BR", false).value)
    assertNull(shadowOf(app).nextStartedService)
    assertEquals(false, calls.async("setTracks", token, listOf("a")).value)
    // stopCall for a call that is not held settles at once.
    assertTrue(calls.async("stopCall", token).isSettled)
  }

  @Test
  fun destroyingTheHostRetiresQueuedStartsAndTheCall() {
    val activity = AppStart.launch()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    val calls = calls()
    calls.async("startCall", token, "en", false)
    val service = runService()
    // With the activity paused, a second start stays queued; destroying the host retires it with
    // false and ends the running call with reason "runtime_changed".
    activity.pause()
    // Retried while the activity is paused.
    val queued = calls.async("startCall", token.reversed(), "en", false)
    assertFalse(queued.isSettled)
    app.reactHost.destroy()
    idle()
    assertEquals(false, queued.value)
    assertEquals("runtime_changed", stopped.single()!!["reason"])
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    service.destroy()
  }

  @Test
  fun incomingCallsRoundTrip() {
    val calls = calls()
    // The staged call has video set, so its read-back body says "Incoming video call".
    calls.call("bindIncomingCalls", """{"userId":5,"deviceId":"device-0001","appInstanceId":"install-0001","enabled":true}""")
    calls.call("stageIncomingCall", "call-0001", 9, "Ana", true)
    val read = JSONObject(calls.call("readIncomingCall", "call-0001") as String)
    assertEquals("Ana" to "Incoming video call", read.getString("title") to read.getString("body"))

    // Answering launches an activity with the call-action extra and drops the staged call; the
    // stored action can be taken once, then returns null.
    calls.call("answerIncomingCall", "call-0001")
    assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("dorreniaCallAction", false))
    assertNull(calls.call("readIncomingCall", "call-0001"))
    assertEquals("answer", JSONObject(calls.call("takeIncomingCallAction") as String).getString("action"))
    assertNull(calls.call("takeIncomingCallAction"))
  }

  @Test
  fun backNavigationReachesTheActivityInFront() {
    val calls = calls()
    // With no activity in front, capture answers 0 and prepare answers false.
    assertEquals(0, calls.async("captureBackPreview", "chat").value)
    assertEquals(false, calls.async("prepareBackNavigation").value)
    val activity = AppStart.launch().get()
    idle()
    calls.call("configureRootBackNavigation", true, false)
    calls.call("configureBackNavigation", true, true, "chat", false)
    // After a capture for the current scope, prepare shows it as an extra first child of the
    // content frame.
    assertEquals(1, calls.async("captureBackPreview", "chat").value)
    assertEquals(true, calls.async("prepareBackNavigation").value)
    // The capture is shown under the content.
    assertEquals(2, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
  }
}
