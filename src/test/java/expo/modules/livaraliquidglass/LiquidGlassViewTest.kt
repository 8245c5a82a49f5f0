/*
 * Drives DorreniaLiquidGlassView directly inside a launched activity. The first test checks that
 * it binds its blur target and applies its lens geometry only while the window is visible to the
 * app, the view is visible, the window is hardware accelerated and the view is attached, falling
 * back to a fresh unbound backdrop when any of these ends. The second forces SDK 32 and a software
 * window so the legacy lens draws the target into a bitmap; the first capture throws, and the lens
 * must try again by itself once its back-off ends, with no other redraw.
 */
package expo.modules.livaraliquidglass

import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RegionController
import expo.modules.blur.ExpoBlurTargetView
import expo.modules.blur.ExpoBlurView
import org.dorrenia.rn.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LiquidGlassViewTest {
  @Test
  fun bindsItsTargetWhileShownAndRetiresOtherwise() {
    val activity = AppStart.launch().get()
    val module = AppStart.module("DorreniaLiquidGlass")
    val target = ExpoBlurTargetView(activity).apply { id = View.generateViewId(); addView(View(activity)) }
    val glass = module.createView() as DorreniaLiquidGlassView
    val root = FrameLayout(activity).apply { addView(target, 300, 300); addView(glass, 100, 50) }
    activity.setContentView(root)
    module.setProp(glass, "blurTargetId", target.id)
    /** Bound: the backdrop's region blur on the target and the lens applied; retired: a fresh unbound backdrop. */
    fun assertBound(bound: Boolean) {
      // Idling first lets the view finish binding or retiring before the state is read.
      ShadowLooper.idleMainLooper()
      val backdrop = glass.getChildAt(0) as ExpoBlurView
      assertEquals(if (bound) target.id else null, backdrop.blurTargetId)
      assertEquals(bound, (backdrop.getChildAt(0) as BlurView).blurController is RegionController)
      assertEquals(bound, ReflectionHelpers.getField<Any?>(glass, "appliedGeometry") != null)
    }
    // Robolectric never tells the window it is visible to the app (window visibility GONE).
    assertBound(false)
    // The decor view's parent is the view root; its hidden handleAppVisibility(true) marks the
    // window visible to the app.
    val viewRoot = activity.window.decorView.parent
    ReflectionHelpers.callInstanceMethod<Any>(viewRoot, "handleAppVisibility", ClassParameter.from(Boolean::class.java, true))
    assertBound(true)
    glass.visibility = View.INVISIBLE
    assertBound(false)
    glass.visibility = View.VISIBLE
    assertBound(true)
    // Without hardware acceleration there is no region blur nor AGSL lens.
    val attachInfo = ReflectionHelpers.getField<Any>(glass, "mAttachInfo")
    // Clearing mHardwareAccelerated makes the view see a software window; the focus change
    // dispatched next makes it check its state again.
    ReflectionHelpers.setField(attachInfo, "mHardwareAccelerated", false)
    glass.dispatchWindowFocusChanged(true)
    assertBound(false)
    ReflectionHelpers.setField(attachInfo, "mHardwareAccelerated", true)
    glass.dispatchWindowFocusChanged(true)
    assertBound(true)
    // Detaching the view retires the backdrop as well.
    root.removeView(glass)
    assertBound(false)
  }

  @Test
  fun legacyLensRetriesAFailedCaptureOfAStaticSourceAfterItsBackOff() {
    val sdk = Build.VERSION.SDK_INT
    // SDK 32 sends the view down the legacy lens path; the finally block restores the real value
    // for other tests.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    try {
      val activity = AppStart.launch().get()
      val module = AppStart.module("DorreniaLiquidGlass")
      var draws = 0
      val content = object : View(activity) {
        override fun draw(canvas: Canvas) {
          super.draw(canvas)
          // Only the first draw throws, so the first capture fails and later ones succeed.
          if (++draws == 1) throw IllegalStateException("first capture fails")
        }
      }
      val target = ExpoBlurTargetView(activity).apply { id = View.generateViewId(); addView(content) }
      val glass = module.createView() as DorreniaLiquidGlassView
      activity.setContentView(FrameLayout(activity).apply { addView(target, 300, 300); addView(glass, 100, 50) })
      module.setProp(glass, "blurTargetId", target.id)
      val viewRoot = activity.window.decorView.parent
      ReflectionHelpers.callInstanceMethod<Any>(viewRoot, "handleAppVisibility", ClassParameter.from(Boolean::class.java, true))
      // A software window, so the lens draws the target into its own bitmap.
      ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(glass, "mAttachInfo"), "mHardwareAccelerated", false)
      ShadowLooper.idleMainLooper()
      val lens = ReflectionHelpers.getField<LegacyLiquidLensView>(glass, "legacy")
      // The failed capture left the lens without a backend.
      assertNull(ReflectionHelpers.getField<Any?>(lens, "backend"))
      // Nothing else redraws; once the 500 ms back-off ends the lens captures the target.
      ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
      assertNotNull(ReflectionHelpers.getField<Any?>(lens, "backend"))
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
