/*
 * Runnable that marks the module's owner as active in CallServiceRegistry.
 */
package expo.modules.livaracallservices

internal class ActivateRunnable(private val module: DorreniaCallServicesModule) : Runnable {
  override fun run() {
    CallServiceRegistry.activate(module.owner)
  }
}
