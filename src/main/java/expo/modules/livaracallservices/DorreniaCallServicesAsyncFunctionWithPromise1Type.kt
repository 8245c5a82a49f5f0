package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the reflected KType for String, built with typeOf.
 */
internal object DorreniaCallServicesAsyncFunctionWithPromise1Type : (() -> KType) {
  override operator fun invoke() = typeOf<String>()
}
