// Autolinking glue: the app's Expo modules, in the order the host creates them.
package expo.modules

import expo.modules.kotlin.modules.Module
import expo.modules.livaraappupdates.DorreniaAppUpdatesModule
import expo.modules.livaracallservices.DorreniaCallServicesModule
import expo.modules.livaracallservices.DorreniaHumanVerificationModule
import expo.modules.livaraliquidglass.DorreniaLiquidGlassModule

object ExpoModulesPackageList {
  val modulesList: List<Class<out Module>> = listOf(
    DorreniaCallServicesModule::class.java,
    DorreniaHumanVerificationModule::class.java,
    DorreniaLiquidGlassModule::class.java,
    DorreniaAppUpdatesModule::class.java,
  )
}
