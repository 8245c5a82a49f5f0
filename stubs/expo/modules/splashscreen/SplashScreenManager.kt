// Stand-in for expo-splash-screen's SplashScreenManager: keeps which activity registered its splash.
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  private var registered: WeakReference<Activity>? = null

  val registeredActivity: Activity? get() = registered?.get()

  fun registerOnActivity(activity: Activity) {
    registered = WeakReference(activity)
  }
}
