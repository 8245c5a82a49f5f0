// Stand-in for expo-notifications' ExpoFirebaseMessagingService: keeps the messages it is given.
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CopyOnWriteArrayList

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  private val received = CopyOnWriteArrayList<RemoteMessage>()

  /** The messages that reached expo-notifications, oldest first (Firebase calls from a worker thread). */
  val receivedMessages: List<RemoteMessage> get() = received

  override fun onMessageReceived(message: RemoteMessage) {
    received += message
  }
}
