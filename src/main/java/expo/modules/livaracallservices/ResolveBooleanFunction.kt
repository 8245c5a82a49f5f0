/*
 * Callback that resolves the held promise with the boolean it receives.
 */
package expo.modules.livaracallservices

import expo.modules.kotlin.Promise

internal class ResolveBooleanFunction(private val promise: Promise) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    promise.resolve(value)
  }
}
