/*
 * Callback that resolves the held promise with the received integer.
 */
package expo.modules.livaracallservices

import expo.modules.kotlin.Promise

internal class ResolveIntFunction(private val promise: Promise) : (Int) -> Unit {
  override fun invoke(value: Int) {
    promise.resolve(value)
  }
}
