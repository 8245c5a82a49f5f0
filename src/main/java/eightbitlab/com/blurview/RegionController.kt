/*
 * RegionController blurs the part of a BlurTarget that lies behind a BlurView. It records the
 * target's render node, shifted by the offset between the two views, into a private RenderNode
 * that carries a blur RenderEffect, then draws that node clipped to the view. A pre-draw listener
 * reads both screen locations each frame and invalidates the view when the offset changes. Setters
 * either mark the recording dirty or only invalidate, and draw re-records only when it is dirty,
 * the size changed or the display list is gone. After destroy, draw returns early and auto-update
 * cannot be turned back on.
 */
package eightbitlab.com.blurview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.view.ViewTreeObserver
import kotlin.math.ceil

class RegionController(
    private val view: BlurView,
    private val target: BlurTarget,
) : BlurController {
    private val node = RenderNode("Dorrenia bounded blur")
    private var padding = 0
    private val targetLocation = IntArray(2)
    private val viewLocation = IntArray(2)
    /**
     * Int.MIN_VALUE starts as the offset so that the first updatePosition call sees a change and
     * marks the node dirty.
     */
    private var offsetX = Int.MIN_VALUE
    private var offsetY = Int.MIN_VALUE
    private var width = 0
    private var height = 0
    private var overlay = 0
    private var clear: Drawable? = null
    /**
     * NaN equals nothing, so the first setBlurRadius call, made from init, always applies.
     */
    private var radius = Float.NaN
    private var enabled = true
    private var dirty = true
    private var destroyed = false
    private var observer: ViewTreeObserver? = null
    private val listener = ViewTreeObserver.OnPreDrawListener {
        if (enabled && !destroyed && updatePosition()) view.invalidate()
        true
    }

    init {
        node.setClipToBounds(true)
        setBlurRadius(1.4f)
        setBlurAutoUpdate(true)
    }

    /**
     * The offset is the target's screen position minus the view's. For example, a target at
     * (0,100) and a view at (20,300) give (-20,-200). It returns true only when the offset moved.
     */
    private fun updatePosition(): Boolean {
        target.getLocationOnScreen(targetLocation)
        view.getLocationOnScreen(viewLocation)
        val nextX = targetLocation[0] - viewLocation[0]
        val nextY = targetLocation[1] - viewLocation[1]
        if (nextX == offsetX && nextY == offsetY) return false
        offsetX = nextX
        offsetY = nextY
        dirty = true
        return true
    }

    override fun draw(canvas: Canvas): Boolean {
        // Drawing a RenderNode needs a hardware-accelerated canvas, so the other cases draw
        // nothing but still return true.
        if (destroyed || !enabled || !canvas.isHardwareAccelerated || view.width <= 0 || view.height <= 0) return true
        updatePosition()
        if (view.width != width || view.height != height) {
            width = view.width
            height = view.height
            dirty = true
        }
        if (dirty || !node.hasDisplayList()) {
            // The node reaches padding pixels past each edge so the blur at the view's edges
            // samples real content. For example, radius 1.4 maps to 2.1, so padding is ceil(6.3) =
            // 7 and the recording is 14 pixels wider and taller than the view.
            node.setPosition(-padding, -padding, width + padding, height + padding)
            val recording = node.beginRecording(width + padding * 2, height + padding * 2)
            try {
                // Adding padding puts the target content behind the view's top-left corner at
                // (padding,padding), which setPosition maps back to the view's origin.
                recording.translate((offsetX + padding).toFloat(), (offsetY + padding).toFloat())
                clear?.draw(recording)
                recording.drawRenderNode(target.renderNode)
            } finally {
                node.endRecording()
            }
            dirty = false
        }
        val count = canvas.save()
        // The clip drops the padded margin outside the view.
        canvas.clipRect(0, 0, width, height)
        canvas.drawRenderNode(node)
        canvas.restoreToCount(count)
        // The overlay is painted after restore, on top of the blur, so it is not blurred itself.
        if (overlay != Color.TRANSPARENT) canvas.drawColor(overlay)
        return true
    }

    override fun setBlurRadius(value: Float): BlurViewFacade {
        val mapped = value * 1.5f
        // The comparison uses the mapped value, so repeating the same input is skipped.
        if (mapped == radius) return this
        radius = mapped
        // Recorded area extends three blur radii past each edge of the view.
        padding = ceil(mapped * 3f).toInt().coerceAtLeast(1)
        node.setRenderEffect(RenderEffect.createBlurEffect(mapped, mapped, Shader.TileMode.CLAMP))
        dirty = true
        view.invalidate()
        return this
    }

    override fun setFrameClearDrawable(value: Drawable?): BlurViewFacade {
        if (clear != value) {
            clear = value
            dirty = true
            view.invalidate()
        }
        return this
    }

    override fun setOverlayColor(value: Int): BlurViewFacade {
        // The overlay is not part of the recording, so a change only needs an invalidate, not a
        // dirty flag.
        if (overlay != value) {
            overlay = value
            view.invalidate()
        }
        return this
    }

    override fun setBlurEnabled(value: Boolean): BlurViewFacade {
        if (enabled != value) {
            enabled = value
            view.invalidate()
        }
        return this
    }

    override fun setBlurAutoUpdate(value: Boolean): BlurViewFacade {
        // Only a live observer is touched, because removing a listener from a dead
        // ViewTreeObserver throws. A dead one was merged into the view's current observer on attach.
        (observer?.takeIf { it.isAlive } ?: view.viewTreeObserver).removeOnPreDrawListener(listener)
        observer = null
        if (value && !destroyed) {
            observer = view.viewTreeObserver.also { it.addOnPreDrawListener(listener) }
        }
        return this
    }

    override fun updateBlurViewSize() {
        dirty = true
        view.invalidate()
    }

    override fun destroy() {
        // Repeated calls return here, so the teardown runs once.
        if (destroyed) return
        destroyed = true
        setBlurAutoUpdate(false)
        node.discardDisplayList()
        node.setRenderEffect(null)
    }
}
