/*
 * Boots the app under Robolectric as Android does and prints what came up: the application class,
 * React Native's loaded release level, the activity's lifecycle state and shown component, and
 * each Expo module's constants, function names and view type. Nothing is asserted, so the test
 * fails only through checkNotNull, when the React context or Expo's AppContext is missing.
 */
package org.dorrenia.rn

import android.view.ViewGroup
import com.facebook.react.ReactNativeApplicationEntryPoint
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's start: boots it as Android does and prints what came up. */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val application = AppStart.application
    println("${application.javaClass.name} created, React Native loaded at ${ReactNativeApplicationEntryPoint.loadedReleaseLevel}")
    val activity = AppStart.launch().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
    val reactContext = checkNotNull(application.reactHost.currentReactContext)
    println("${activity.javaClass.simpleName} ${reactContext.lifecycleState}, showing component ${root.tag}")
    val expo = checkNotNull(reactContext.getNativeModule(AppContext::class.java))
    for (module in expo.modules.values) {
      // Sync and async function names are merged into one set.
      val functions = module.definition.functions.keys + module.definition.asyncFunctions.keys
      val view = module.definition.view?.type?.simpleName
      println("module ${module.name}: constants ${module.constants}, functions $functions, view $view")
    }
  }
}
