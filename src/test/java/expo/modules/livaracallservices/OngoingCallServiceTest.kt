/*
 * Starts calls through the module's startCall, builds OngoingCallService from the recorded start
 * intent and moves time with the paused main looper. The first test checks the foreground
 * notification with one End action, a partial wake lock, that a second start command is ignored,
 * and that exactly four hours in the service stops itself with reason "duration_limit". The second
 * checks that a start the service never picks up fails with "start_timeout" four seconds later,
 * that an earlier start's timer does not end a restart, and that a service started too late still
 * enters the foreground before it stops.
 */
package expo.modules.livaracallservices

import android.Manifest
import android.os.Looper
import android.os.PowerManager
import java.time.Duration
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
import org.robolectric.util.ReflectionHelpers

/** OngoingCallService as DorreniaCallServices' startCall starts it. */
@RunWith(RobolectricTestRunner::class)
class OngoingCallServiceTest {
  private val token = "0123abcd-4567-89ab-cdef-0123456789ab"
  private val app get() = AppStart.application
  /**
   * Bodies of every stopped event, in order.
   */
  private val stopped = mutableListOf<Any?>()
  private val looper get() = shadowOf(Looper.getMainLooper())
  /**
   * Lazy, so the app launch, permission grant and listener registration happen once, on first use
   * inside the test.
   */
  private val calls by lazy {
    AppStart.launch()
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    AppStart.module("DorreniaCallServices").also { it.addListener("stopped") { body -> stopped += body } }
  }

  /**
   * Idling after each call settles what it posted before its result is read.
   */
  private fun call(name: String, vararg args: Any?) = calls.callAsync(name, *args).also { looper.idle() }

  private fun service() = Robolectric.buildService(OngoingCallService::class.java, shadowOf(app).nextStartedService)

  @Test
  fun runsInTheForegroundWithAWakeLockUntilTheFourHourLimit() {
    val started = call("startCall", token, "en", false)
    val controller = service().create().startCommand(0, 0)
    val service = shadowOf(controller.get())
    assertEquals(true, started.value)
    val notification = service.lastForegroundNotification
    assertEquals("Ongoing call", notification.extras.getString("android.title"))
    assertEquals("End", notification.actions.single().title)
    val wake = ShadowPowerManager.getLatestWakeLock()
    // mFlags is read reflectively because the wake lock object exposes no getter for its flags.
    assertEquals(PowerManager.PARTIAL_WAKE_LOCK, ReflectionHelpers.getField<Int>(wake, "mFlags"))
    assertTrue(wake.isHeld)

    // A second start command while attached to the call must neither restart nor stop the service.
    controller.startCommand(0, 1) // ignored while attached
    assertFalse(service.isStoppedBySelf)
    // One millisecond short of four hours nothing has stopped; the next millisecond crosses the
    // limit.
    looper.idleFor(Duration.ofHours(4).minusMillis(1))
    assertTrue(stopped.isEmpty())
    looper.idleFor(Duration.ofMillis(1))
    assertEquals(listOf(mapOf("token" to token, "reason" to "duration_limit")), stopped)
    assertTrue(service.isStoppedBySelf && service.isForegroundStopped && !wake.isHeld)
    controller.destroy()
  }

  @Test
  fun endsWithStartTimeoutFourSecondsAfterTheStart() {
    val first = call("startCall", token, "en", false)
    looper.idleFor(Duration.ofSeconds(2))
    // Stopping after 2 s resolves the first start false and adds no stopped event, as the later
    // check shows.
    call("stopCall", token)
    assertEquals(false, first.value)
    // The first start's timer must not end a restart with the same token.
    val second = call("startCall", token, "en", false)
    // The first start's timer would fire 2 s into this wait; the second start not settling until 4
    // s after itself shows it runs its own timer.
    looper.idleFor(Duration.ofMillis(3_999))
    assertFalse(second.isSettled)
    looper.idleFor(Duration.ofMillis(1))
    assertEquals(false, second.value)
    assertEquals(listOf(mapOf("token" to token, "reason" to "start_timeout")), stopped)
    // Started late, the service finds no reservation: it enters the foreground, then stops.
    val late = service().create().startCommand(0, 0).get()
    // A nonzero notification id shows startForeground ran before the service stopped itself.
    assertTrue(shadowOf(late).run { lastForegroundNotificationId != 0 && isForegroundStopped && isStoppedBySelf })
    // The late service adds no second stopped event.
    assertEquals(1, stopped.size)
  }
}
