/*
 * Drives MainActivity's back preview through the DorreniaCallServices module as the app's
 * JavaScript does, and checks the views it leaves behind. The capture sits at index 0 of the
 * content frame, behind the root view, which slides with gesture progress. Each module call is
 * followed by idling the main looper, so posted work has run before the asserts. A counting
 * callback tells the backs the preview hands on from the ones it keeps.
 */
package org.dorrenia.rn

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MainActivity's back preview, driven through DorreniaCallServices as the app's JavaScript does. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BackPreviewTest {
  private val controller by lazy { AppStart.launch() }
  private val activity by lazy { controller.get() }
  private val module by lazy { AppStart.module("DorreniaCallServices") }
  private val frame get() = activity.findViewById<ViewGroup>(android.R.id.content)
  /**
   * Last child, because a shown capture sits at index 0 beneath it.
   */
  private val root get() = frame.getChildAt(frame.childCount - 1)
  /** The capture shown behind the root view, or null. */
  private val shown get() = frame.getChildAt(0) as? ImageView

  /**
   * Backs handed past the preview; registered before it, so it sits between the preview and React
   * Native's callback and passes each back on.
   */
  private var passed = 0
  @Before
  fun observe() {
    // Added after React Native's callback, so the dispatcher, which tries the latest-added enabled
    // callback first, reaches this one before that one.
    activity.onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        passed++
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
      }
    })
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun capture(scope: String): Any? = module.callAsync("captureBackPreview", scope).also { idle() }.value

  private fun configure(enabled: Boolean, capture: Boolean, scope: String) {
    module.call("configureBackNavigation", enabled, capture, scope, false)
    idle()
  }

  private fun prepare(): Any? = module.callAsync("prepareBackNavigation").also { idle() }.value

  private fun event(progress: Float) = BackEventCompat(0f, 0f, progress, BackEventCompat.EDGE_LEFT)

  @Test
  fun gestureShowsTheCaptureAndHandsTheCommittedBackOnOnce() {
    configure(true, true, "a")
    assertEquals(1, capture("a"))
    val dispatcher = activity.onBackPressedDispatcher
    dispatcher.dispatchOnBackStarted(event(0f))
    val bitmap = (shown!!.drawable as BitmapDrawable).bitmap
    assertEquals(root.width to root.height, bitmap.width to bitmap.height)
    dispatcher.dispatchOnBackProgressed(event(0.5f))
    // Translation follows progress: at 0.5 a root 1080 px wide sits 540 px to the right.
    assertEquals(root.width * 0.5f, root.translationX)
    dispatcher.dispatchOnBackCancelled()
    assertNull(shown)
    assertEquals(0f, root.translationX)
    assertEquals(0, passed)

    dispatcher.dispatchOnBackStarted(event(0f))
    dispatcher.dispatchOnBackProgressed(event(0.9f))
    // Commit: the stub's React Native callback takes the default back, and with no other callback
    // enabled the activity finishes.
    activity.onBackPressed()
    // Once past the preview, on through React Native's callback to the default back.
    assertEquals(1, passed)
    assertTrue(activity.isFinishing)
    assertNull(shown)
    assertEquals(0f, root.translationX)

    // Disabled, the preview leaves back to React Native.
    configure(false, true, "a")
    dispatcher.dispatchOnBackStarted(event(0f))
    assertNull(shown)
    dispatcher.dispatchOnBackCancelled()

    configure(true, true, "a")
    dispatcher.dispatchOnBackStarted(event(0f))
    dispatcher.dispatchOnBackProgressed(event(0.5f))
    // Pausing mid-gesture, with no cancel or commit, must still clear the preview and the slide.
    controller.pause()
    assertNull(shown)
    assertEquals(0f, root.translationX)
    controller.stop().destroy()
    assertTrue(bitmap.isRecycled)
  }

  @Test
  fun capturesOnlyLaidOutContent() {
    configure(true, true, "a")
    // Nothing is laid out, so nothing is captured and prepare fails.
    frame.removeAllViews()
    assertEquals(0, capture("a"))
    assertEquals(false, prepare())
  }

  @Test
  fun withoutACaptureOnlyTheCommittedBackIsHandedOn() {
    configure(true, true, "a")
    assertEquals(1, capture("a"))
    // The capture belongs to scope a, so the gesture shows none, but the committed back is still
    // handed on.
    configure(true, true, "b")
    activity.onBackPressedDispatcher.dispatchOnBackStarted(event(0f))
    assertNull(shown)
    activity.onBackPressed()
    assertEquals(1, passed)
    assertEquals(false, prepare())

    configure(true, false, "a")
    assertEquals(false, prepare())
    assertNull(shown)
  }

  @Test
  fun buttonBackPreparesThePreviewForTheCurrentScope() {
    configure(true, true, "a")
    capture("a")
    // Button back has no gesture, so prepare shows the capture beforehand.
    assertEquals(true, prepare())
    assertTrue(shown != null)
    activity.onBackPressed()
    assertEquals(1, passed)
    assertNull(shown)

    assertEquals(true, prepare())
    // A scope change clears a prepared preview.
    configure(true, true, "b")
    assertNull(shown)
    assertFalse(prepare() as Boolean)
  }
}
