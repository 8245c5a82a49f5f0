// Stand-in for expo-blur's ExpoBlurView: an Expo view holding a BlurView as child 0, bound to the
// ExpoBlurTargetView whose id it is given.
package expo.modules.blur

import android.content.Context
import android.widget.LinearLayout
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.PlainBlurController
import expo.modules.blur.enums.BlurMethod
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class ExpoBlurView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val blurView = BlurView(context).also {
    it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    addView(it)
  }
  private var method = BlurMethod.NONE
  private var reduction = 1f
  private var radius = 10f
  var blurTargetId: Int? = null
    private set

  fun setBlurMethod(value: BlurMethod) {
    method = value
    blurView.blurController.setBlurEnabled(value != BlurMethod.NONE)
  }

  /** The radius handed to the BlurView is the set radius divided by this reduction. */
  fun applyBlurReduction(value: Float) {
    reduction = value
    setBlurRadius(radius)
  }

  fun setBlurRadius(value: Float) {
    radius = value
    blurView.blurController.setBlurRadius(value / reduction)
  }

  /** Binds the BlurView to the target with this id, or gives it a plain unbound controller for null. */
  fun setBlurTargetId(value: Int?) {
    blurTargetId = value
    val target = value?.let { appContext.findView<ExpoBlurTargetView>(it) }
    if (target != null) {
      blurView.setupWith(target)
    } else {
      blurView.blurController.destroy()
      blurView.blurController = PlainBlurController(blurView, null)
    }
    blurView.blurController.setBlurEnabled(method != BlurMethod.NONE).setBlurRadius(radius / reduction)
  }
}
