// Stand-in for Expo's ModuleHolder: the host's side of one module, as the app's JavaScript uses it:
// functions, constants, event listeners and views.
package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.convertArgument
import expo.modules.kotlin.views.ExpoView
import java.util.concurrent.CopyOnWriteArrayList

typealias EventListener = (Map<String, Any?>?) -> Unit

class ModuleHolder(val module: Module, val appContext: AppContext) {
  init {
    module.appContext = appContext
    module.holder = this
  }

  val definition = module.definition()
  val name: String = definition.name ?: module.javaClass.simpleName
  private val listeners = LinkedHashMap<String, CopyOnWriteArrayList<EventListener>>()

  /** Every constant, read now. */
  val constants: Map<String, Any?> get() = definition.constants.mapValues { it.value() }

  /** Calls the Function [function]; what it throws reaches the caller. */
  fun call(function: String, vararg args: Any?): Any? = find(definition.functions, function).run(args, null)

  /** Calls the AsyncFunction [function]; the promise tells whether and how it settled (maybe later). */
  fun callAsync(function: String, vararg args: Any?): HostPromise {
    val definition = find(definition.asyncFunctions, function)
    val promise = HostPromise()
    try {
      val result = definition.run(args, promise)
      if (!definition.takesPromise) promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("ERR_${name}_$function", e.message ?: e.toString(), e)
    }
    return promise
  }

  /** The module's first listener runs OnStartObserving. */
  @Synchronized
  fun addListener(event: String, listener: EventListener) {
    val first = listeners.values.all { it.isEmpty() }
    listeners.getOrPut(event) { CopyOnWriteArrayList() } += listener
    if (first) definition.onStartObserving.forEach { it() }
  }

  /** Removing the module's last listener runs OnStopObserving. */
  @Synchronized
  fun removeListener(event: String, listener: EventListener) {
    if (listeners[event]?.remove(listener) == true && listeners.values.all { it.isEmpty() }) {
      definition.onStopObserving.forEach { it() }
    }
  }

  internal fun emit(event: String, body: Map<String, Any?>?) = synchronized(this) { listeners[event] }?.forEach { it(body) }

  /** Creates the module's view in the current activity; [onEvent] gets the events the view declares. */
  fun createView(onEvent: ((name: String, body: Map<String, Any?>) -> Unit)? = null): View {
    val view = checkNotNull(definition.view) { "$name has no view" }
    val created = view.type.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(appContext.throwingActivity, appContext)
    (created as? ExpoView)?.onViewEvent = { event, body -> if (event in view.events) onEvent?.invoke(event, body) }
    return created
  }

  /** Sets the prop [prop] of a view this module created, converting [value] to the prop's type. */
  fun setProp(view: View, prop: String, value: Any?) {
    val definition = requireNotNull(definition.view?.props?.get(prop)) { "$name's view has no prop $prop" }
    definition.set(view, convertArgument(value, definition.type))
  }

  private fun find(functions: Map<String, FunctionDefinition>, function: String) =
    requireNotNull(functions[function]) { "$name has no function $function" }

  private fun FunctionDefinition.run(args: Array<out Any?>, promise: Promise?): Any? {
    val count = if (takesPromise) types.size - 1 else types.size
    require(args.size <= count) { "$count arguments expected, ${args.size} given" }
    val converted = List(count) { convertArgument(args.getOrNull(it), types[it]) }
    return body(if (takesPromise) converted + promise else converted).takeUnless { it == Unit }
  }
}
