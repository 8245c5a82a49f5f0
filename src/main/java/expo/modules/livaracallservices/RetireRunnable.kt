/*
 * Cancels the module's queued start retries, resolves every waiting promise with false, clears
 * both maps, then retires the owner from CallServiceRegistry.
 */
package expo.modules.livaracallservices

internal class RetireRunnable(private val module: DorreniaCallServicesModule) : Runnable {
  override fun run() {
    for (pending in module.pendingStarts.values) {
      module.main.removeCallbacks(pending)
    }
    module.pendingStarts.clear()
    for (reply in module.pendingReplies.values) {
      reply.resolve(false)
    }
    module.pendingReplies.clear()
    CallServiceRegistry.retire(module.owner)
  }
}
