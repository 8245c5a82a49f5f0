package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the reflected Long KType, a 64-bit integer type, on each call.
 */
object AsyncFunction33Type23 : () -> KType {
  override fun invoke() = typeOf<Long>()
}
