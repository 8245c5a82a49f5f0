package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Yields the reflected KType for Boolean, built with typeOf.
 */
internal object DorreniaCallServicesAsyncFunction6Type : (() -> KType) {
  override operator fun invoke() = typeOf<Boolean>()
}
