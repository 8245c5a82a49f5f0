package expo.modules.livaracallservices

import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

class DorreniaMessagingService : ExpoFirebaseMessagingService() {
  // Display the call synchronously from the Firebase callback, then keep
  // expo-notifications behavior for every other message.
  override fun onMessageReceived(message: RemoteMessage) {
    // Both call and call_cancel go to IncomingCalls; any other type, or none, falls through to
    // expo-notifications.
    when (message.data["type"]) {
      "call", "call_cancel" -> IncomingCalls.show(this, message.data, message.sentTime)
      else -> super.onMessageReceived(message)
    }
  }
}
