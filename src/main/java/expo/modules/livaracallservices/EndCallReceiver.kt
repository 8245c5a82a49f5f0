package expo.modules.livaracallservices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives the End action of OngoingCallService's notification and ends that call with reason
 * "ended". A broadcast without owner or token does nothing, and one for a call that is no longer
 * held is ignored by the registry.
 */
class EndCallReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val owner = intent.getStringExtra("owner") ?: return
    val token = intent.getStringExtra("token") ?: return
    CallServiceRegistry.finish(owner, token, "ended")
  }
}
