/*
 * Checks that DorreniaRegionBlur.install swaps a BlurView's plain controller for a
 * RegionController and registers one pre-draw listener, that the region recording is drawn with
 * padding, and that retire removes the listener. A fake hardware-accelerated Canvas logs each
 * render node's bounds and each color drawn, so the assertion covers both placement and draw
 * order. A second view, installed before it is attached, checks that retire still finds the
 * listener after attach.
 */
package eightbitlab.com.blurview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RecordingCanvas
import android.graphics.RenderNode
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.FrameLayout
import org.dorrenia.rn.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RegionBlurTest {
  /**
   * Reads the private pre-draw listener list of the view's current ViewTreeObserver by reflection
   * and returns its size, or 0 when the list is null, since no public call reports registrations.
   */
  private fun preDrawListeners(view: View) =
    ReflectionHelpers.getField<Any?>(view.viewTreeObserver, "mOnPreDrawListeners")
      ?.let { ReflectionHelpers.callInstanceMethod<Int>(it, "size") } ?: 0

  @Test
  fun installBlursThePaddedTargetRegionUntilRetired() {
    val activity = AppStart.launch().get()
    val target = BlurTarget(activity)
    val view = BlurView(activity)
    val root = FrameLayout(activity).apply { addView(target); addView(view, 100, 50) }
    activity.setContentView(root)
    val old = view.setupWith(target) as PlainBlurController
    val controller = DorreniaRegionBlur.install(view, target) as RegionController
    assertTrue(old.destroyed && !old.autoUpdate && view.blurController === controller)
    assertEquals(1, preDrawListeners(view))

    var clearedOn: Canvas? = null
    controller.setOverlayColor(0x40FFFFFF).setFrameClearDrawable(object : ColorDrawable() {
      override fun draw(canvas: Canvas) { clearedOn = canvas }
    })
    // Runs whatever is queued on the main looper, so the draw below sees the controller's settled
    // state.
    ShadowLooper.idleMainLooper()
    val drawn = mutableListOf<Any>()
    // Claiming hardware acceleration sends the view down the render-node path; the padded node for
    // a 100 by 50 view is 100 + 2 × 7 = 114 wide and 50 + 2 × 7 = 64 high, placed at -7, -7.
    view.draw(object : Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)) {
      override fun isHardwareAccelerated() = true
      override fun drawRenderNode(node: RenderNode) { drawn.add(listOf(node.left, node.top, node.width, node.height)) }
      override fun drawColor(color: Int) { drawn += color }
    })
    // Radius 1.4 maps to 2.1: 7 px recorded past each edge, the frame cleared in the recording, then the overlay.
    assertEquals(listOf(listOf(-7, -7, 114, 64), 0x40FFFFFF), drawn)
    // The clear drawable saw a RecordingCanvas, so the frame was cleared inside the recorded node
    // and not on the view's own canvas.
    assertTrue(clearedOn is RecordingCanvas)

    DorreniaRegionBlur.retire(view)
    assertEquals(0, preDrawListeners(view))
    // Installed before attach, its listener moves to the window's observer; retire still removes it.
    val loose = BlurView(activity)
    DorreniaRegionBlur.install(loose, target)
    root.addView(loose)
    assertEquals(1, preDrawListeners(loose))
    DorreniaRegionBlur.retire(loose)
    assertEquals(0, preDrawListeners(loose))
  }
}
