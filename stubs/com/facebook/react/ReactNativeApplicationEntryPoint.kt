// Stand-in for React Native's ReactNativeApplicationEntryPoint: loads React Native at application start.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  /** The release level React Native was loaded with; null until [loadReactNative] ran. */
  var loadedReleaseLevel: ReleaseLevel? = null
    private set

  /** There is no native library to load here: it takes the release level set beforehand. */
  fun loadReactNative(context: Context) {
    loadedReleaseLevel = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
