// Stand-in for Expo's EventDispatcher: a view event named after the property it is delegated to.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> view.emitViewEvent(property.name, body) }
}
