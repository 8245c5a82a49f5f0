// Stand-in for React Native's ReactHost: starts the React instance (ReactContext and native modules)
// and follows the activity lifecycle; there is no JavaScript engine.
package com.facebook.react

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  /** The running instance's context, or null before [start] and after [destroy]. */
  var currentReactContext: ReactContext? = null
    private set

  /** Starts the instance once: the context, then each package's native modules in list order. */
  fun start(): ReactContext = currentReactContext ?: ReactContext(context).also { reactContext ->
    currentReactContext = reactContext
    for (reactPackage in packages) reactContext.nativeModules.addAll(reactPackage.createNativeModules(reactContext))
  }

  fun onHostResume(activity: Activity) {
    val reactContext = start()
    reactContext.currentActivity = activity
    reactContext.lifecycleState = LifecycleState.RESUMED
  }

  fun onHostPause(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) reactContext.lifecycleState = LifecycleState.BEFORE_RESUME
  }

  fun onHostDestroy(activity: Activity) {
    val reactContext = currentReactContext ?: return
    if (reactContext.currentActivity === activity) {
      reactContext.currentActivity = null
      reactContext.lifecycleState = LifecycleState.BEFORE_CREATE
    }
  }

  /** Ends the instance; a later [start] begins a new one. */
  fun destroy() {
    val reactContext = currentReactContext ?: return
    currentReactContext = null
    reactContext.destroyInstance()
  }
}
