/*
 * Runs with native graphics, so the module's view is drawn by hardware in a shown window. It
 * checks that numeric props are clamped or replaced before they reach the view's fields, that
 * blurTargetId binds an ExpoBlurTargetView in the same window and gives the backdrop's BlurView a
 * RegionController, and that removing the target or hiding the view unbinds it, a detached target
 * also replacing the backdrop with a new unbound one.
 */
package expo.modules.livaraliquidglass

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.RegionController
import expo.modules.blur.ExpoBlurTargetView
import org.dorrenia.rn.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** DorreniaLiquidGlass through the host; real graphics, so the window is shown and hardware drawn. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LiquidGlassModuleTest {
  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Reads private fields of the view reflectively to see the values the setters stored.
   */
  private fun View.field(name: String): Any? =
    DorreniaLiquidGlassView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

  @Test
  fun propsReachTheSettersAndTheTargetBinds() {
    val activity = AppStart.launch().get()
    val glass = AppStart.module("DorreniaLiquidGlass")
    assertEquals(true, glass.call("isAvailable"))
    val view = glass.createView()
    glass.setProp(view, "blurAmount", 20.0)
    // 20 is stored as 8, the upper bound of blurAmount.
    assertEquals(8f, view.field("blurAmount"))
    val props = mapOf("cornerRadius" to 200.0, "refraction" to -3.0, "blurAmount" to Double.NaN, "edgeDepth" to 4.0)
    props.forEach { (name, value) -> glass.setProp(view, name, value) }
    // cornerRadius 200 becomes 128, refraction -3 becomes 0, NaN blur becomes 1.4, and edgeDepth 4
    // is stored as depth 8.
    assertEquals(listOf(128f, 0f, 1.4f, 8f), listOf("radius", "strength", "blurAmount", "depth").map { view.field(it) })

    val root = activity.findViewById<ViewGroup>(android.R.id.content)
    val target = ExpoBlurTargetView(activity).apply { id = View.generateViewId(); addView(View(activity)) }
    root.addView(target, 200, 200)
    root.addView(view, 100, 100)
    glass.setProp(view, "blurTargetId", target.id)
    // Binding runs on the main looper, so it is idled before the field is read.
    idle()
    assertSame(target, view.field("boundTarget"))
    val backdrop = (view as ViewGroup).getChildAt(0) as ViewGroup
    // A RegionController on the inner BlurView marks a backdrop bound to its target.
    assertTrue((backdrop.getChildAt(0) as BlurView).blurController is RegionController)

    // Detaching the target retires the backdrop: a fresh one replaces it.
    root.removeView(target)
    idle()
    assertNull(view.field("boundTarget"))
    assertNotSame(backdrop, view.getChildAt(0))
    assertTrue(((view.getChildAt(0) as ViewGroup).getChildAt(0) as BlurView).blurController !is RegionController)

    // Back on screen it binds again, and hiding the view retires it.
    root.addView(target, 200, 200)
    idle()
    assertSame(target, view.field("boundTarget"))
    view.visibility = View.GONE
    // No idling here: hiding the view unbinds it at once.
    assertNull(view.field("boundTarget"))
  }
}
