// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the new-architecture settings.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Must be set before React Native is loaded. */
  var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE
  /** The new renderer is always on, as in the new architecture. */
  val fabricEnabled: Boolean = true
}
