/*
 * Supplies a value that is 3 on Android 14 (API 34) and newer, and 0 on older versions.
 */
package expo.modules.livaracallservices

import android.os.Build

internal object BackPreviewConstant : (() -> Any?) {
  override operator fun invoke(): Any? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) 3 else 0
}
