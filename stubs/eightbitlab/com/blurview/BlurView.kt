// Stand-in for BlurView's BlurView: a FrameLayout drawn through its blur controller.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.widget.FrameLayout

open class BlurView(context: Context) : FrameLayout(context) {
  /** Starts as a plain controller with no target; replaced by [setupWith] or by the project. */
  var blurController: BlurController = PlainBlurController(this, null)

  init {
    // The controller draws in draw(), which a layout that will not draw would skip.
    setWillNotDraw(false)
  }

  /** Destroys the current controller and binds a plain one to [target]. */
  fun setupWith(target: BlurTarget): BlurViewFacade {
    blurController.destroy()
    return PlainBlurController(this, target).also { blurController = it }
  }

  override fun draw(canvas: Canvas) {
    if (blurController.draw(canvas)) super.draw(canvas)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    blurController.updateBlurViewSize()
  }
}
