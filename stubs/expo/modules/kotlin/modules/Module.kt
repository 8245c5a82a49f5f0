// Stand-in for Expo's Module: a native module described by its definition() in the ModuleDefinition DSL.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder

abstract class Module {
  /** Set by the host when it creates the module, before [definition] is read. */
  lateinit var appContext: AppContext
    internal set

  internal var holder: ModuleHolder? = null

  abstract fun definition(): ModuleDefinitionBuilder

  /** Delivers [body] to the host's listeners of the event [name]. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    holder?.emit(name, body)
  }
}
