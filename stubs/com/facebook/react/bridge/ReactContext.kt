// Stand-in for React Native's ReactContext: the app's Context while React runs, with its native modules.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.common.LifecycleState
import java.lang.ref.WeakReference

/** Stand-in for React Native's NativeModule: a native module told when the host goes away. */
interface NativeModule {
  fun invalidate()
}

class ReactContext(base: Context) : ContextWrapper(base) {
  private var activity: WeakReference<Activity>? = null
  internal val nativeModules = mutableListOf<Any>()

  var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
    internal set

  var currentActivity: Activity?
    get() = activity?.get()
    internal set(value) {
      activity = value?.let(::WeakReference)
    }

  fun <T> getNativeModule(type: Class<T>): T? = nativeModules.firstOrNull(type::isInstance)?.let(type::cast)

  /** Ends the instance: every [NativeModule] is invalidated, then all are dropped. */
  internal fun destroyInstance() {
    currentActivity = null
    lifecycleState = LifecycleState.BEFORE_CREATE
    nativeModules.forEach { (it as? NativeModule)?.invalidate() }
    nativeModules.clear()
  }
}
