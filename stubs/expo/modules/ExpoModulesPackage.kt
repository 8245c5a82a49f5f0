// Stand-in for Expo's ExpoModulesPackage: the ReactPackage whose native module is Expo's AppContext,
// which creates the app's Expo modules.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class ExpoModulesPackage(private val modules: List<Class<out Module>>) : ReactPackage {
  override fun createNativeModules(reactContext: ReactContext): List<Any> = listOf(AppContext(reactContext, modules))
}
