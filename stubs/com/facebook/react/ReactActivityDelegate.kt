// Stand-in for React Native's ReactActivityDelegate: shows the root view of the main component and
// tells the host of the activity's lifecycle and back presses.
package com.facebook.react

import android.os.Bundle
import android.widget.FrameLayout

open class ReactActivityDelegate(
  val activity: ReactActivity,
  val mainComponentName: String?,
) {
  open val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /** Starts the host and shows a plain root view named after the component (there is no renderer). */
  open fun onCreate(savedInstanceState: Bundle?) {
    val name = mainComponentName ?: return
    reactHost.start()
    activity.setContentView(FrameLayout(activity).apply {
      tag = name
      contentDescription = name
    })
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  /** No JavaScript handles back here, so it goes on to the activity's default back at once. */
  open fun onBackPressed(): Boolean {
    activity.invokeDefaultOnBackPressed()
    return true
  }
}
