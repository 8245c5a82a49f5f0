/*
 * Stages calls through the module and opens IncomingCallActivity by intent with a callId extra. It
 * checks the screen's texts and button styling; that Answer finishes the screen, launches
 * MainActivity with the call action flag, queues an "answer" action and drops the staged call;
 * that the language preference sets the texts and layout direction; that answering waits while the
 * keyguard is locked; and that a screen closes on the dismiss broadcast for its own call, after
 * expiry, or at once for an unknown id.
 */
package expo.modules.livaracallservices

import android.app.KeyguardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.dorrenia.rn.AppStart
import org.dorrenia.rn.MainActivity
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
import java.time.Duration

/** Job 17: the incoming call screen, opened by intent for a call staged through the module. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallActivityTest {
  private val app = AppStart.application
  /**
   * Binding runs when the test instance is built, so every test stages its calls on a bound
   * module.
   */
  private val calls = AppStart.module("DorreniaCallServices").also {
    it.call("bindIncomingCalls", """{"userId":7,"deviceId":"device-0001","appInstanceId":"install-0001","enabled":true}""")
  }

  /**
   * setup() drives the activity to resumed, so the screen has built its views before the test
   * reads them.
   */
  private fun open(callId: String) = Robolectric.buildActivity(
    IncomingCallActivity::class.java, Intent(app, IncomingCallActivity::class.java).putExtra("callId", callId),
  ).setup().get()

  /**
   * Depth first with each parent before its children, so texts come out in view tree order.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /**
   * single fails if no button, or more than one, carries the text.
   */
  private fun button(screen: IncomingCallActivity, text: String) =
    views(screen.window.decorView).filterIsInstance<Button>().single { it.text == text }

  @Test
  fun showsCallAndAnswerLaunchesApp() {
    calls.call("stageIncomingCall", "call-0010", 5, "ada", true)
    val screen = open("call-0010")
    val texts = views(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    // The order pins the layout: brand, "A" derived from the caller name "ada", the name, the kind
    // for a video call (true), then the two buttons.
    assertEquals(listOf("DORRENIA", "A", "ada", "Incoming video call", "Decline", "Answer"), texts)
    for ((text, fill) in listOf("Decline" to R.color.dorrenia_call_decline_fill, "Answer" to R.color.dorrenia_call_answer_fill)) {
      val button = button(screen, text)
      // compoundDrawables[1] is the top drawable, so each button has an icon above its label.
      assertTrue(button.compoundDrawables[1] != null)
      // Layer 0 of the ripple is the fill shape; its color must match the button's color resource.
      val background = (button.background as RippleDrawable).getDrawable(0) as GradientDrawable
      assertEquals(app.getColor(fill), background.color?.defaultColor)
    }
    button(screen, "Answer").performClick()
    assertTrue(screen.isFinishing)
    val launched = shadowOf(app).nextStartedActivity
    assertEquals(MainActivity::class.java.name, launched.component?.className)
    assertTrue(launched.getBooleanExtra("dorreniaCallAction", false))
    // Answering removes the staged call and leaves one action queued for the app to take.
    assertEquals("answer", JSONObject(calls.call("takeIncomingCallAction") as String).getString("action"))
    assertNull(calls.call("readIncomingCall", "call-0010"))
  }

  @Test
  fun screenSpeaksTheCallLanguageInItsDirection() {
    for ((language, words, direction) in listOf(
      Triple("fa", listOf("تماس تصویری ورودی", "رد کردن", "پاسخ"), View.LAYOUT_DIRECTION_RTL),
      Triple("he", listOf("שיחת וידאו נכנסת", "דחייה", "מענה"), View.LAYOUT_DIRECTION_RTL),
      Triple("en", listOf("Incoming video call", "Decline", "Answer"), View.LAYOUT_DIRECTION_LTR),
    )) {
      // The language preference, not the system locale, chooses the strings.
      calls.call("setIncomingCallPreferences", """{"language":"$language"}""")
      calls.call("stageIncomingCall", "call-$language-0001", 5, "ada", true)
      val screen = open("call-$language-0001")
      val texts = views(screen.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
      assertEquals(listOf("DORRENIA", "A", "ada") + words, texts)
      // The first child of the content root carries the direction: RTL for fa and he, LTR for en.
      assertEquals(direction, screen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).layoutDirection)
    }
  }

  @Test
  fun answerWaitsForTheKeyguard() {
    // false stages a voice call; only the keyguard handling matters here.
    calls.call("stageIncomingCall", "call-0011", 5, "ada", false)
    val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
    keyguard.setKeyguardLocked(true)
    val screen = open("call-0011")
    button(screen, "Answer").performClick()
    // While the keyguard is locked the screen stays open, waiting for the dismissal.
    assertFalse(screen.isFinishing)
    keyguard.setKeyguardLocked(false)
    // Unlocking completes the pending answer without another click.
    assertTrue(screen.isFinishing)
    assertTrue(shadowOf(app).nextStartedActivity.getBooleanExtra("dorreniaCallAction", false))
  }

  @Test
  fun closesOnItsClosedBroadcastAtExpiryOrForUnknownCall() {
    listOf("call-0012", "call-0013", "call-0014").forEach { calls.call("stageIncomingCall", it, 5, "ada", true) }
    val first = open("call-0012")
    val second = open("call-0013")
    // Dismissing a call that has no open screen must not close the others.
    calls.call("dismissIncomingCall", "call-0014")
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(first.isFinishing || second.isFinishing)
    calls.call("dismissIncomingCall", "call-0012")
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(first.isFinishing)
    assertFalse(second.isFinishing)
    // More than a minute passes, beyond the staged call's expiry, so the second screen closes
    // without any broadcast.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
    assertTrue(second.isFinishing)
    // An id with no staged call finishes during setup.
    assertTrue(open("unknown-call").isFinishing)
  }
}
