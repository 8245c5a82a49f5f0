/*
 * Registers an Expo native module that reports itself available and exposes a native view whose JS
 * props are each forwarded to one setter on DorreniaLiquidGlassView.
 */
package expo.modules.livaraliquidglass

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DorreniaLiquidGlassModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("DorreniaLiquidGlass")

      // isAvailable always returns true, with no check of the device or OS.
      Function("isAvailable") { true }

      View(DorreniaLiquidGlassView::class) {
        // targetId is nullable, so a null from JS is passed straight to setTarget.
        Prop("blurTargetId") { view: DorreniaLiquidGlassView, targetId: Int? ->
          view.setTarget(targetId)
        }
        // Prop names differ from view setters: cornerRadius calls setCorner and edgeDepth calls setDepth.
        Prop("cornerRadius") { view: DorreniaLiquidGlassView, value: Float ->
          view.setCorner(value)
        }
        Prop("refraction") { view: DorreniaLiquidGlassView, value: Float ->
          view.setRefraction(value)
        }
        Prop("blurAmount") { view: DorreniaLiquidGlassView, value: Float ->
          view.setBlurAmount(value)
        }
        Prop("edgeDepth") { view: DorreniaLiquidGlassView, value: Float ->
          view.setDepth(value)
        }
      }
    }
}
