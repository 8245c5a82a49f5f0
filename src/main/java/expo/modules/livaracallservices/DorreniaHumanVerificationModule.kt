/*
 * Registers the DorreniaHumanVerification native view with Expo. The view can be styled with CSS
 * props, emits onToken and onUnavailable events, and starts a challenge when its verificationUrl
 * prop is set.
 */
package expo.modules.livaracallservices

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

class DorreniaHumanVerificationModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DorreniaHumanVerification")

    View(DorreniaHumanVerificationView::class) {
      UseCSSProps()
      Events("onToken", "onUnavailable")

      // Each value goes to loadVerification, which ignores a repeat of the URL already loaded.
      Prop("verificationUrl") { view, value: String ->
        view.loadVerification(value)
      }
    }
  }
}
