package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies List<String> as a KType, keeping the String element argument.
 */
object AsyncFunction33Type43 : () -> KType {
  override fun invoke() = typeOf<List<String>>()
}
