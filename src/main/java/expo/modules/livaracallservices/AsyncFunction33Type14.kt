package expo.modules.livaracallservices

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies a nullable String KType, so null counts as a valid value.
 */
object AsyncFunction33Type14 : () -> KType {
  override fun invoke() = typeOf<String?>()
}
