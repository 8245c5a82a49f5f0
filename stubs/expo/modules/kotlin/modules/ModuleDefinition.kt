// Stand-in for Expo's ModuleDefinition DSL: name, constants, events, functions, lifecycle and view of a module.
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Builds the module's description as plain maps and lists that ModuleHolder reads; unlike Expo,
 * whose ModuleDefinition returns a finished definition object, this stub returns the builder
 * itself.
 */
fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** A function's parameter types and its body, which gets the arguments already converted to them. */
class FunctionDefinition(val types: List<KType>, val body: (List<Any?>) -> Any?) {
  /** True when the last parameter is the Promise the body settles itself. */
  val takesPromise = types.lastOrNull()?.classifier == Promise::class
}

class PropDefinition(val type: KType, val set: (View, Any?) -> Unit)

/** AsyncFunction: with a last Promise parameter the body settles it, else its result resolves and a throw rejects. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  var name: String? = null
    private set
  val constants = linkedMapOf<String, () -> Any?>()
  val events = mutableListOf<String>()
  val functions = mutableMapOf<String, FunctionDefinition>()
  val asyncFunctions = mutableMapOf<String, FunctionDefinition>()
  val onCreate = mutableListOf<() -> Unit>()
  val onDestroy = mutableListOf<() -> Unit>()
  val onStartObserving = mutableListOf<() -> Unit>()
  val onStopObserving = mutableListOf<() -> Unit>()
  var view: ViewDefinitionBuilder<*>? = null
    private set

  fun Name(name: String) { this.name = name }
  fun Constant(name: String, body: () -> Any?) { constants[name] = body }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnStartObserving(body: () -> Unit) { onStartObserving += body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving += body }
  fun <V : View> View(type: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(block)
  }

  @PublishedApi
  internal fun define(async: Boolean, name: String, vararg types: KType, body: (List<Any?>) -> Any?) {
    (if (async) asyncFunctions else functions)[name] = FunctionDefinition(types.toList(), body)
  }

  // Not generic, so a lambda without parameters picks it over the one-parameter overload.
  fun Function(name: String, body: () -> Any?) = define(false, name) { body() }
  inline fun <reified P0, R> Function(name: String, noinline body: (P0) -> R) =
    define(false, name, typeOf<P0>()) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, R> Function(name: String, noinline body: (P0, P1) -> R) =
    define(false, name, typeOf<P0>(), typeOf<P1>()) { body(it[0] as P0, it[1] as P1) }
  /**
   * No three-parameter Function exists here, unlike Expo, whose Function takes up to eight
   * arguments.
   */
  inline fun <reified P0, reified P1, reified P2, reified P3, R> Function(name: String, noinline body: (P0, P1, P2, P3) -> R) =
    define(false, name, typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }

  fun AsyncFunction(name: String, body: () -> Any?) = define(true, name) { body() }
  inline fun <reified P0, R> AsyncFunction(name: String, noinline body: (P0) -> R) =
    define(true, name, typeOf<P0>()) { body(it[0] as P0) }
  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) =
    define(true, name, typeOf<P0>(), typeOf<P1>()) { body(it[0] as P0, it[1] as P1) }
  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, noinline body: (P0, P1, P2) -> R) =
    define(true, name, typeOf<P0>(), typeOf<P1>(), typeOf<P2>()) { body(it[0] as P0, it[1] as P1, it[2] as P2) }
  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(name: String, noinline body: (P0, P1, P2, P3) -> R) =
    define(true, name, typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()) {
      body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<V : View>(val type: KClass<V>) {
  val props = mutableMapOf<String, PropDefinition>()
  val events = mutableListOf<String>()

  fun Events(vararg names: String) { events += names }

  inline fun <reified T> Prop(name: String, noinline body: (V, T) -> Unit) {
    props[name] = PropDefinition(typeOf<T>()) { view, value -> body(view as V, value as T) }
  }
}

/** Converts a value the host passes (numbers as JavaScript gives them, lists) to the parameter [type]. */
fun convertArgument(value: Any?, type: KType): Any? {
  if (value == null) {
    require(type.isMarkedNullable) { "null given for the non-null $type" }
    return null
  }
  // Only numbers and lists are converted; other values, such as a map meant for a record, pass
  // through unchanged, whereas Expo converts records and enums.
  return when (type.classifier) {
    Int::class -> (value as Number).toInt()
    Long::class -> (value as Number).toLong()
    Float::class -> (value as Number).toFloat()
    Double::class -> (value as Number).toDouble()
    List::class -> (value as List<*>).map { item -> type.arguments[0].type?.let { convertArgument(item, it) } ?: item }
    else -> value
  }
}
