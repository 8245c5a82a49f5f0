// Stand-in for react-native-webrtc's WebRTCModulePackage: the package that gives the host its WebRTCModule.
package com.oney.WebRTCModule

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext

class WebRTCModulePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext): List<Any> = listOf(WebRTCModule(reactContext))
}
