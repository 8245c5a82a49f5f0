package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the reflected non-null String KType on each call.
 */
object AsyncFunction33Type10 : () -> KType {
  override fun invoke() = typeOf<String>()
}
