// Autolinking glue: the app's React Native packages, as autolinking lists them.
package com.facebook.react

import android.app.Application
import com.oney.WebRTCModule.WebRTCModulePackage
import expo.modules.ExpoModulesPackage
import expo.modules.ExpoModulesPackageList

class PackageList(private val application: Application) {
  /** New package instances on each read, WebRTC's before Expo's. */
  val packages: List<ReactPackage>
    get() = listOf(WebRTCModulePackage(), ExpoModulesPackage(ExpoModulesPackageList.modulesList))
}
