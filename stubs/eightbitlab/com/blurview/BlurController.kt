// Stand-in for BlurView's BlurController: draws a BlurView and follows its size.
package eightbitlab.com.blurview

import android.graphics.Canvas

interface BlurController : BlurViewFacade {
  /** Draws the blur onto [canvas]; returns whether the view should go on drawing its own content. */
  fun draw(canvas: Canvas): Boolean

  fun updateBlurViewSize()

  fun destroy()
}
