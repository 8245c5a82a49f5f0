package org.dorrenia.rn

import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.expoModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Test helper: boots the app as Android does and reaches its Expo modules through the host. */
object AppStart {
  /** The MainApplication Robolectric created from the manifest, onCreate done. */
  val application: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

  /** Launches MainActivity to resumed; the controller pauses or destroys it. */
  fun launch(): ActivityController<MainActivity> {
    return Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  /** The Expo module [name], reached through the host as the app's JavaScript reaches it. */
  fun module(name: String): ModuleHolder = application.reactHost.expoModule(name)
}
