// Stand-in for Expo's AppContext: the native module that creates the app's Expo modules and gives
// them the React context and the current activity.
package expo.modules.kotlin

import android.app.Activity
import android.view.View
import com.facebook.react.ReactHost
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.modules.Module

class AppContext(reactContext: ReactContext, modules: List<Class<out Module>>) : NativeModule {
  private var context: ReactContext? = reactContext

  /** The host's context; null once the host went away. */
  val reactContext: ReactContext? get() = context

  val currentActivity: Activity? get() = context?.currentActivity

  val throwingActivity: Activity get() = checkNotNull(currentActivity) { "There is no current activity" }

  /** The modules by name, each created with its OnCreate run once all exist. */
  val modules: Map<String, ModuleHolder> =
    modules.map { ModuleHolder(it.getDeclaredConstructor().newInstance(), this) }.associateBy { it.name }

  init {
    this.modules.values.forEach { holder -> holder.definition.onCreate.forEach { it() } }
  }

  fun module(name: String): ModuleHolder = modules[name] ?: throw IllegalArgumentException("No Expo module $name")

  /** The view with this id in the current activity, when it is a [T]. */
  inline fun <reified T> findView(id: Int): T? = currentActivity?.findViewById<View>(id) as? T

  /** The host went away: OnDestroy runs for every module, then the context is let go. */
  override fun invalidate() {
    modules.values.forEach { holder -> holder.definition.onDestroy.forEach { it() } }
    context = null
  }
}

/** Reaches an app's Expo module by name through the host, as its JavaScript does; starts the host if needed. */
fun ReactHost.expoModule(name: String): ModuleHolder =
  checkNotNull(start().getNativeModule(AppContext::class.java)) { "Expo is not among the packages" }.module(name)
