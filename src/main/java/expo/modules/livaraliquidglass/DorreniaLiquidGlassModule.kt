package expo.modules.livaraliquidglass

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DorreniaLiquidGlassModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("DorreniaLiquidGlass")

      // Always returns true, with no runtime check of the device or view.
      Function("isAvailable") { true }

      View(DorreniaLiquidGlassView::class) {
        // The id may be null, and null is stored on the view as-is rather than skipped.
        Prop("blurTargetId") { view: DorreniaLiquidGlassView, targetId: Int? ->
          view.target = targetId
        }
        // Prop names differ from view fields: cornerRadius sets corner and edgeDepth sets depth.
        Prop("cornerRadius") { view: DorreniaLiquidGlassView, value: Float ->
          view.corner = value
        }
        Prop("refraction") { view: DorreniaLiquidGlassView, value: Float ->
          view.refraction = value
        }
        Prop("blurAmount") { view: DorreniaLiquidGlassView, value: Float ->
          view.blurAmount = value
        }
        Prop("edgeDepth") { view: DorreniaLiquidGlassView, value: Float ->
          view.depth = value
        }
      }
    }
}
