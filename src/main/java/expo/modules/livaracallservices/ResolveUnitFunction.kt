/*
 * Callback that resolves the held promise with no value when invoked.
 */
package expo.modules.livaracallservices

import expo.modules.kotlin.Promise

internal class ResolveUnitFunction(private val promise: Promise) : () -> Unit {
  override fun invoke() {
    promise.resolve()
  }
}
