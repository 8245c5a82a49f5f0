/*
 * Blurs and refracts the content of another view, a capture target looked up by numeric id, into a
 * rounded glass lens. From API 33 an ExpoBlurView backdrop is bound to the target's BlurTarget
 * through DorreniaRegionBlur and shaped by an AGSL render effect; below that a
 * LegacyLiquidLensView captures the target while the backdrop's blur is switched off. configure()
 * binds the target whenever attachment, visibility, focus or a pre-draw pass suggests it may be
 * ready, and retireBackdrop() undoes the binding whenever the view is hidden or the target is
 * unusable. Setters clamp their input and pass geometry on through updateLens().
 */
package expo.modules.livaraliquidglass

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.RuntimeShader
import android.os.Build
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout

import eightbitlab.com.blurview.BlurTarget
import eightbitlab.com.blurview.BlurView
import eightbitlab.com.blurview.DorreniaRegionBlur

import expo.modules.blur.ExpoBlurTargetView
import expo.modules.blur.ExpoBlurView
import expo.modules.blur.enums.BlurMethod
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

class DorreniaLiquidGlassView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val density = context.resources.displayMetrics.density
  private var target: Int? = null
  private var radius = 24f
  private var strength = 11f
  private var depth = 24f
  private var blurAmount = 1.4f
  /**
   * Initialized before the init block runs, so the backdrop is child index 0 and the legacy lens,
   * added afterwards, sits above it.
   */
  private var backdrop = createBackdrop()

  init {
    addView(backdrop)
  }

  /**
   * Non-null only below API 33; its presence selects the legacy path in configure, updateLens and
   * retireBackdrop.
   */
  private val legacy: LegacyLiquidLensView? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
    LegacyLiquidLensView(context).also {
      it.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
      addView(it)
    }
  } else null
  private var configured = false
  /**
   * Starts true so retireBackdrop does nothing until configure has bound something; it also keeps
   * repeated teardown calls from running twice.
   */
  private var backdropRetired = true
  private var boundTarget: ExpoBlurTargetView? = null
  /**
   * Set when building the shader effect throws; updateLens then stops trying until the target
   * changes or the view detaches.
   */
  private var failed = false
  private var loggedConfigurationFailure = false
  private var observedTree: ViewTreeObserver? = null
  /**
   * Last geometry handed to the shader; cleared on retire so the next binding reapplies the
   * effect.
   */
  private var appliedGeometry: LensGeometry? = null
  private var lens: Lens? = null

  private fun createBackdrop() = ExpoBlurView(context, appContext).apply {
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
    setBlurMethod(
      BlurMethod.DIMEZIS_BLUR_VIEW_SDK_31_PLUS,
    )
    applyBlurReduction(1f)
    setBlurRadius(blurAmount * density)
  }

  fun setTarget(value: Int?) {
    // A matching target that is not yet configured falls through to another configure attempt.
    if (target == value && configured) return
    // A new target resets the failure flags and drops the old capture before binding again.
    if (target != value) {
      failed = false
      loggedConfigurationFailure = false
      retireBackdrop()
    }
    target = value
    if (isAttachedToWindow) configure()
  }

  fun setBlurAmount(value: Float) {
    // Non-finite input resets to the default; 20f clamps to 8f, giving a blur radius of 8 times
    // density in pixels.
    val next = if (value.isFinite()) value.coerceIn(0.1f, 8f) else 1.4f
    if (blurAmount == next) return
    blurAmount = next
    backdrop.setBlurRadius(next * density)
  }

  fun setCorner(value: Float) {
    val next = if (value.isFinite()) value.coerceIn(0f, 128f) else 24f
    if (radius == next) return
    radius = next
    updateLens()
  }

  fun setRefraction(value: Float) {
    val next = if (value.isFinite()) value.coerceIn(0f, 16f) else 11f
    if (strength == next) return
    strength = next
    updateLens()
  }

  fun setDepth(value: Float) {
    val next = if (value.isFinite()) value.coerceIn(8f, 40f) else 24f
    if (depth == next) return
    depth = next
    updateLens()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // The observer is kept so detach removes the listener from the same tree; the isAlive check
    // matters because a dead observer throws on removal.
    observedTree = viewTreeObserver.also { it.addOnPreDrawListener(readiness) }
    configure()
  }

  override fun onDetachedFromWindow() {
    observedTree?.takeIf(ViewTreeObserver::isAlive)?.removeOnPreDrawListener(readiness)
    observedTree = null
    retireBackdrop()
    lens = null
    failed = false
    configured = false
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility != View.VISIBLE) retireBackdrop() else if (isAttachedToWindow) configure()
  }

  override fun onVisibilityAggregated(isVisible: Boolean) {
    super.onVisibilityAggregated(isVisible)
    if (!isVisible) retireBackdrop() else if (isAttachedToWindow) configure()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (hasWindowFocus && isAttachedToWindow) configure()
  }

  /**
   * Runs before every frame: a hidden view drops its capture, otherwise configure is retried until
   * the bound target is still attached and shown. Returning true lets the frame draw.
   */
  private val readiness = ViewTreeObserver.OnPreDrawListener {
    if (!isShown) {
      retireBackdrop()
    } else if (!(configured && boundTarget?.isAttachedToWindow == true && boundTarget?.isShown == true)) {
      configure()
    }
    true
  }

  private fun retireBackdrop() {
    if (backdropRetired) return
    backdropRetired = true
    appliedGeometry = null
    // Recorded before boundTarget is cleared, since it decides whether the backdrop must be
    // rebuilt.
    val hadCapture = boundTarget != null
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) backdrop.setRenderEffect(null)
    backdrop.setBlurTargetId(null)
    legacy?.clearCapture()
    boundTarget = null
    configured = false
    // On the shader path a backdrop that has captured is replaced by a fresh one at index 0,
    // measured and laid out at the current size at once so it is drawable before the next layout
    // pass.
    if (hadCapture && legacy == null) {
      (backdrop.getChildAt(0) as? BlurView)?.let(DorreniaRegionBlur::retire)
      removeView(backdrop)
      backdrop = createBackdrop()
      addView(backdrop, 0)
      backdrop.measure(
        MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
      )
      backdrop.layout(0, 0, width, height)
    }
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    updateLens()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val w = MeasureSpec.getSize(widthMeasureSpec)
    val h = MeasureSpec.getSize(heightMeasureSpec)
    setMeasuredDimension(w, h)
    backdrop.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
    )
    legacy?.measure(
      MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY),
    )
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    val w = right - left
    val h = bottom - top
    backdrop.layout(0, 0, w, h)
    legacy?.layout(0, 0, w, h)
  }

  private fun configure() {
    try {
      // Hidden views bail out, and from API 33 so does a view without hardware acceleration.
      if (!isShown || windowVisibility != View.VISIBLE || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isHardwareAccelerated)) {
        retireBackdrop(); return
      }
      val targetId = target ?: run { retireBackdrop(); return }
      val targetView = appContext.findView<ExpoBlurTargetView>(targetId)
      if (targetView == null || !targetView.isAttachedToWindow || !targetView.isShown || targetView.width <= 0 || targetView.height <= 0) { retireBackdrop(); return }
      // A target that contains this view cannot be captured.
      var ancestor = parent
      // Walks up the parents; finding the target there means this view lies inside it.
      while (ancestor is View) { if (ancestor == targetView) { retireBackdrop(); return }; ancestor = ancestor.parent }
      // Already bound to this exact target instance, so nothing is rebuilt.
      if (configured && boundTarget === targetView) return
      configured = false
      backdropRetired = false
      legacy?.let {
        backdrop.setBlurMethod(BlurMethod.NONE)
        it.setCaptureTarget(targetView)
        boundTarget = targetView
        configured = true
        updateLens()
        return
      }
      // The first child's parent is the target itself, so this is the target when it has at least
      // one child and is a BlurTarget, and null otherwise.
      val blurTarget = targetView.getChildAt(0)?.parent as? BlurTarget
      if (blurTarget == null) {
        retireBackdrop()
        return
      }
      // error() throws an IllegalStateException, which the RuntimeException handler below turns
      // into a retire and a log.
      val backdropBlurView = backdrop.getChildAt(0) as? BlurView
        ?: error("The pinned Expo blur child is unavailable")
      val targetChanged = boundTarget !== targetView
      if (targetChanged) {
        // Only on a new target: the id is cleared and set again, and the region blur is installed
        // with the window background as its frame-clear drawable and the current radius.
        backdrop.setBlurTargetId(null)
        backdrop.setBlurTargetId(target)
        boundTarget = targetView
      }
      backdrop.setBlurMethod(BlurMethod.DIMEZIS_BLUR_VIEW_SDK_31_PLUS)
      if (targetChanged) {
        DorreniaRegionBlur.install(backdropBlurView, blurTarget)
          .setFrameClearDrawable(appContext.throwingActivity.window?.decorView?.background)
          .setBlurRadius(blurAmount * density)
      }
      configured = true
      loggedConfigurationFailure = false
      updateLens()
    } catch (throwable: RuntimeException) {
      retireBackdrop()
      // Logs once per failure streak; a successful configure or a new target resets the flag.
      if (!loggedConfigurationFailure) {
        Log.w(
          "DorreniaLiquidGlass",
          "Backdrop unavailable; waiting for a ready capture target",
          throwable,
        )
      }
      loggedConfigurationFailure = true
    }
  }

  private fun updateLens() {
    legacy?.let {
      it.setGeometry(radius, strength, depth)
      return
    }
    // The shader path applies only from API 33, after configure succeeded and once the view has a
    // nonzero hardware-accelerated size.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || failed || !configured || target == null || !isAttachedToWindow || !isHardwareAccelerated || width <= 0 || height <= 0) return
    val geometry = LensGeometry(width, height, radius, strength, depth)
    // Equal data-class geometry means the current effect is already right, so no new effect is
    // built.
    if (appliedGeometry == geometry) return
    try {
      // Props are in dp and become pixels here; a corner of 24 at density 2.75 reaches the shader
      // as 66.
      backdrop.setRenderEffect((lens ?: Lens().also { lens = it }).update(
        geometry.width.toFloat(),
        geometry.height.toFloat(),
        geometry.radius * density,
        geometry.strength * density,
        geometry.depth * density,
        density,
      ))
      appliedGeometry = geometry
      backdrop.invalidate()
    } catch (throwable: RuntimeException) {
      // Removing the effect leaves the plain blur without refraction.
      failed = true
      backdrop.setRenderEffect(null)
      Log.w("DorreniaLiquidGlass", "AGSL unavailable; using the material tint", throwable)
    }
  }

  private class Lens {
    /**
     * Compiled once per Lens; lens is nulled on detach, so a reattach compiles a new shader.
     */
    private val shader = RuntimeShader(LiquidGlassShader.source)
    fun update(width: Float, height: Float, radius: Float, strength: Float, depth: Float, density: Float): RenderEffect {
      shader.setFloatUniform("size", width, height)
      shader.setFloatUniform("radius", radius)
      shader.setFloatUniform("strength", strength)
      shader.setFloatUniform("depth", depth)
      shader.setFloatUniform("density", density)
      // "backdrop" names the shader input that receives the backdrop view's own rendered content.
      return RenderEffect.createRuntimeShaderEffect(shader, "backdrop")
    }
  }

  /**
   * Compared by value to detect when the shader needs new uniforms.
   */
  private data class LensGeometry(
    val width: Int,
    val height: Int,
    val radius: Float,
    val strength: Float,
    val depth: Float,
  )
}
