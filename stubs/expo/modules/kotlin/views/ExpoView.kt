// Stand-in for Expo's ExpoView: the base of a module's native view, a LinearLayout with the AppContext.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** True when the view's children are laid out by Android rather than by React Native. */
  open val shouldUseAndroidLayout: Boolean = false

  /** Set by the host: receives the events the view's dispatchers send. */
  var onViewEvent: ((name: String, body: Map<String, Any?>) -> Unit)? = null

  fun emitViewEvent(name: String, body: Map<String, Any?>) {
    onViewEvent?.invoke(name, body)
  }
}
