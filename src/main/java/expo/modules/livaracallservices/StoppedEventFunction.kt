/*
 * Callback that emits a "stopped" event carrying this token and the given reason.
 */
package expo.modules.livaracallservices

internal class StoppedEventFunction(
  private val module: DorreniaCallServicesModule,
  private val token: String
) : (String) -> Unit {
  override fun invoke(reason: String) {
    module.sendEvent("stopped", mapOf("token" to token, "reason" to reason))
  }
}
