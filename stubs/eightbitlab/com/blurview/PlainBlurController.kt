// Stand-in for BlurView's default controller: it blurs nothing, only records its settings and target.
package eightbitlab.com.blurview

import android.graphics.Canvas
import android.graphics.drawable.Drawable

class PlainBlurController(private val view: BlurView, val target: BlurTarget?) : BlurController {
  var radius = 16f
    private set
  var overlayColor = 0
    private set
  var frameClear: Drawable? = null
    private set
  var enabled = true
    private set
  var autoUpdate = true
    private set
  var destroyed = false
    private set

  /**
   * Unlike BlurView's real controller, this one draws no blur onto the canvas and always lets the
   * view draw its content.
   */
  override fun draw(canvas: Canvas) = true

  override fun updateBlurViewSize() = view.invalidate()

  override fun destroy() {
    destroyed = true
    autoUpdate = false
  }

  override fun setBlurEnabled(value: Boolean) = apply { enabled = value; view.invalidate() }

  override fun setBlurAutoUpdate(value: Boolean) = apply { autoUpdate = value && !destroyed }

  override fun setFrameClearDrawable(value: Drawable?) = apply { frameClear = value }

  override fun setBlurRadius(value: Float) = apply { radius = value; view.invalidate() }

  override fun setOverlayColor(value: Int) = apply { overlayColor = value; view.invalidate() }
}
