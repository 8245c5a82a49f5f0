// Stand-in for expo-blur's ExpoBlurTargetView: the BlurTarget an ExpoBlurView finds by its view id.
package expo.modules.blur

import android.content.Context
import eightbitlab.com.blurview.BlurTarget
import expo.modules.kotlin.AppContext

class ExpoBlurTargetView(context: Context, val appContext: AppContext? = null) : BlurTarget(context)
