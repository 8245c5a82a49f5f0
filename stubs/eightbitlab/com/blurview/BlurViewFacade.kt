// Stand-in for BlurView's BlurViewFacade: the chainable settings of a blur view's controller.
package eightbitlab.com.blurview

import android.graphics.drawable.Drawable

interface BlurViewFacade {
  fun setBlurEnabled(value: Boolean): BlurViewFacade
  fun setBlurAutoUpdate(value: Boolean): BlurViewFacade
  fun setFrameClearDrawable(value: Drawable?): BlurViewFacade
  fun setBlurRadius(value: Float): BlurViewFacade
  fun setOverlayColor(value: Int): BlurViewFacade
}
