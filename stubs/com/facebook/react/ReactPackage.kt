// Stand-in for React Native's ReactPackage: gives the host a library's native modules.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactPackage {
  /** Modules implementing [com.facebook.react.bridge.NativeModule] are invalidated when the host goes away. */
  fun createNativeModules(reactContext: ReactContext): List<Any>
}
