/*
 * Exposes the supported call languages as a new list copied from CallLanguages.supported.
 */
package expo.modules.livaracallservices

internal object SupportedLanguagesConstant : (() -> Any?) {
  override operator fun invoke(): Any? = CallLanguages.supported.toList()
}
