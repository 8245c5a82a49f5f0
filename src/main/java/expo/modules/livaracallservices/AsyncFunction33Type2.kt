package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the reflected Boolean KType, evaluated anew on each call.
 */
object AsyncFunction33Type2 : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
