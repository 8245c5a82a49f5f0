// Stand-in for expo-updates' UpdatesController: keeps the configuration override it is given.
package expo.modules.updates

import android.content.Context

object UpdatesController {
  /** The last override (e.g. "updateUrl", "scopeKey"), or null when none was given. */
  var overriddenConfiguration: Map<String, Any>? = null

  fun overrideConfiguration(context: Context, configuration: Map<String, Any>) {
    overriddenConfiguration = configuration.toMap()
  }
}
