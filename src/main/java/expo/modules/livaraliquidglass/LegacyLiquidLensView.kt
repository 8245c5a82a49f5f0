/*
 * Samples another view's rendering into a downscaled bitmap and draws it through a warped vertex
 * mesh clipped to a rounded rectangle, so content near the edges is pushed outward like a lens. A
 * pre-draw listener calls prepareFrame, which validates the source, marks a capture pending when
 * the source moves or redraws, throttles captures to one per interval, and creates a
 * hardware-backed or software backend sized within edge and pixel limits. A backend fills its
 * bitmap and calls frameReady, which invalidates; onDraw then draws that bitmap through the mesh
 * that updateGeometry builds lazily. Lifecycle and visibility callbacks either release the backend
 * or mark a capture pending, and a failed capture backs off for 500 ms.
 */
package expo.modules.livaraliquidglass

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.HardwareRenderer
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.RenderNode
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewParent
import android.view.ViewTreeObserver
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sqrt

/** Bounded optical source sampler drawn through a displaced mesh. */
@SuppressLint("ViewConstructor")
class LegacyLiquidLensView(context: Context) : View(context) {
  private var source: View? = null
  /**
   * Current capture backend, sized to the last sample dimensions; null after release and replaced
   * whenever the sample size changes.
   */
  private var backend: Capture? = null
  /**
   * Size the mesh was last built for; updateGeometry compares it with the current size to detect a
   * resize.
   */
  private var geometryWidth = 0
  private var geometryHeight = 0
  /**
   * Mesh cell counts; the vertex array holds (columns + 1) * (rows + 1) x,y pairs.
   */
  private var columns = 0
  private var rows = 0
  private var mesh = FloatArray(0)
  /**
   * Values in dp; updateGeometry multiplies them by density.
   */
  private var radius = 24f
  private var strength = 11f
  private var depth = 24f
  private var geometryDirty = true
  private val density = context.resources.displayMetrics.density
  private var flushPosted = false
  /**
   * True while backend.capture runs, so a synchronous frameReady from the software backend does
   * not invalidate during the pre-draw pass.
   */
  private var inCapture = false
  private var warned = false
  /**
   * Uptime in ms of the last capture start; retryAfter is the uptime before which captures stay
   * suppressed after a failure.
   */
  private var lastCapture = 0L
  private var retryAfter = 0L
  private var pendingCapture = true
  private var observedTree: ViewTreeObserver? = null
  private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
  private val clip = Path()
  private val sourceLocation = IntArray(2)
  private val ownLocation = IntArray(2)
  private val visibleBounds = Rect()
  /**
   * Starting at MIN_VALUE makes the first offset comparison in prepareFrame differ, which marks a
   * capture pending.
   */
  private var lastOffsetX = Int.MIN_VALUE
  private var lastOffsetY = Int.MIN_VALUE

  /**
   * Runs after the throttle delay; invalidating triggers another pre-draw pass in which
   * prepareFrame retries.
   */
  private val flush = Runnable {
    flushPosted = false
    if (isAttachedToWindow && isShown && pendingCapture) invalidate()
  }

  private val readiness = ViewTreeObserver.OnPreDrawListener {
    prepareFrame()
    true
  }

  /** Sets the view to sample, or removes it. */
  fun setCaptureTarget(value: View?) {
    if (source == value) return
    // Released before the swap so no frame from the previous source is drawn.
    releaseBuffers()
    source = value
    pendingCapture = true
    retryAfter = 0
    warned = false
    invalidate()
  }

  /** Updates optical geometry and invalidates its cached bounded mesh. */
  fun setGeometry(corner: Float, amount: Float, edge: Float) {
    // Exact float comparison; unchanged values skip the mesh rebuild.
    if (radius == corner && strength == amount && depth == edge) return
    radius = corner
    strength = amount
    depth = edge
    geometryDirty = true
    invalidate()
  }

  /** Drops captured content without detaching the sampler. */
  fun clearCapture() {
    // With source null, each prepareFrame releases the backend and returns until a new target is
    // set.
    source = null
    releaseBuffers()
    invalidate()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    observedTree = viewTreeObserver.apply { addOnPreDrawListener(readiness) }
    pendingCapture = true
  }

  override fun onDetachedFromWindow() {
    // A dead observer throws on removal, hence the isAlive check.
    observedTree?.let { if (it.isAlive) it.removeOnPreDrawListener(readiness) }
    observedTree = null
    releaseBuffers()
    source = null
    super.onDetachedFromWindow()
  }

  override fun onWindowVisibilityChanged(visibility: Int) {
    super.onWindowVisibilityChanged(visibility)
    if (visibility == VISIBLE) pendingCapture = true else releaseBuffers()
  }

  override fun onVisibilityAggregated(isVisible: Boolean) {
    super.onVisibilityAggregated(isVisible)
    if (isVisible) pendingCapture = true else releaseBuffers()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (hasWindowFocus) pendingCapture = true
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    // Sample size derives from view size, so the backend must be rebuilt.
    releaseBuffers()
    geometryDirty = true
    pendingCapture = true
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val frame = backend?.frame ?: return
    if (frame.isRecycled || !validSource()) {
      releaseBuffers()
      return
    }
    updateGeometry()
    val restore = canvas.save()
    canvas.clipPath(clip)
    // The bitmap is sample-sized while the vertices are in view pixels, so drawBitmapMesh
    // stretches the downscaled capture back to full size along the warped grid.
    canvas.drawBitmapMesh(frame, columns, rows, mesh, 0, null, 0, paint)
    canvas.restoreToCount(restore)
  }

  /** Returns whether this exact instance may safely sample its source. */
  private fun validSource(): Boolean {
    val view = source ?: return false
    if (!isAttachedToWindow || !isShown || !getGlobalVisibleRect(visibleBounds) || windowVisibility != VISIBLE) {
      return false
    }
    if (!view.isAttachedToWindow || !view.isShown || view.width <= 0 || view.height <= 0) return false
    // Rejects a source that is an ancestor of this view, since drawing it would draw this view
    // inside its own capture.
    var current: ViewParent? = parent
    while (current is View) {
      if (current === view) return false
      current = current.parent
    }
    return view !== this
  }

  /** Runs before each draw; captures the source at most once per frame interval. */
  private fun prepareFrame() {
    if (!validSource() || width <= 0 || height <= 0) {
      releaseBuffers()
      return
    }
    val view = source ?: return
    view.getLocationOnScreen(sourceLocation)
    getLocationOnScreen(ownLocation)
    // Source position relative to this view; translating by it lines the source content up under
    // this view.
    val offsetX = sourceLocation[0] - ownLocation[0]
    val offsetY = sourceLocation[1] - ownLocation[1]
    if (offsetX != lastOffsetX || offsetY != lastOffsetY || view.isDirty || view.isLayoutRequested) {
      pendingCapture = true
    }
    // busy means a hardware capture is still waiting for its image.
    if (!pendingCapture || backend?.busy == true) return
    val now = SystemClock.uptimeMillis()
    // Limits capture to one per interval and waits out a failure's back-off, posting a flush for
    // whichever ends later. For example, a capture at 100 ms followed by a check at 120 ms posts a
    // single flush 13 ms later.
    val remaining = max(retryAfter - now, FRAME_INTERVAL_MS - (now - lastCapture))
    if (remaining > 0) {
      if (!flushPosted) {
        flushPosted = true
        postDelayed(flush, remaining)
      }
      return
    }
    try {
      // Example: a 1080x2400 view gets an edge limit of 768/2400 = 0.32 and a pixel limit of
      // sqrt(131072/2592000) ≈ 0.2249, giving a 242x539 sample.
      val limit = min(
        1f,
        min(
          MAX_CAPTURE_EDGE.toFloat() / max(width, height),
          sqrt(MAX_CAPTURE_PIXELS.toFloat() / (width.toFloat() * height)),
        ),
      )
      val sampleWidth = max(1, (width * limit).toInt())
      val sampleHeight = max(1, (height * limit).toInt())
      val current = backend
      if (current == null || current.width != sampleWidth || current.height != sampleHeight) {
        releaseBuffers()
        // HardwareRenderer and the public RenderNode API need API 29.
        backend = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isHardwareAccelerated) {
          HardwareCapture(sampleWidth, sampleHeight, ::frameReady, ::captureFailed)
        } else {
          SoftwareCapture(sampleWidth, sampleHeight, ::frameReady)
        }
      }
      // State is recorded before capturing so a throw still counts as an attempt; captureFailed
      // then sets the back-off.
      pendingCapture = false
      lastCapture = now
      lastOffsetX = offsetX
      lastOffsetY = offsetY
      inCapture = true
      // Scale is applied before the translate, so the offsets stay in view pixels.
      backend?.capture(
        view,
        sampleWidth.toFloat() / width.toFloat(),
        sampleHeight.toFloat() / height.toFloat(),
        offsetX.toFloat(),
        offsetY.toFloat(),
      )
      warned = false
    } catch (error: RuntimeException) {
      captureFailed(error)
    } finally {
      inCapture = false
    }
  }

  /** Paints the completed frame without synchronously reentering its renderer. */
  internal fun frameReady() {
    // The software backend calls this inside prepareFrame, where the following draw shows the
    // frame anyway; the hardware backend calls it later from the main looper.
    if (!inCapture && isAttachedToWindow && isShown) invalidate()
  }

  /**
   * Also passed to HardwareCapture for asynchronous errors; warns once until a successful capture
   * or a new target resets warned.
   */
  internal fun captureFailed(error: RuntimeException) {
    releaseBuffers()
    pendingCapture = false
    retryAfter = SystemClock.uptimeMillis() + 500L
    if (!warned) Log.w("DorreniaLiquidGlass", "Optical capture unavailable for this frame", error)
    warned = true
    invalidate()
  }

  private fun releaseBuffers() {
    removeCallbacks(flush)
    flushPosted = false
    backend?.close()
    backend = null
    // Resetting these lets the next prepareFrame capture at once and treat the position as
    // changed.
    lastCapture = 0L
    lastOffsetX = Int.MIN_VALUE
    lastOffsetY = Int.MIN_VALUE
  }

  /** Builds a reusable source-space mesh displaced by a rounded-rectangle distance field. */
  private fun updateGeometry() {
    if (!geometryDirty && geometryWidth == width && geometryHeight == height) return
    geometryDirty = false
    geometryWidth = width
    geometryHeight = height
    // About one cell per 6 dp, clamped; at density 3 a 1080 px width gives 60 columns, while 2400
    // px of height gives 134, clamped to 64.
    columns = ceil(width / (density * 6f)).toInt().coerceIn(8, 96)
    rows = ceil(height / (density * 6f)).toInt().coerceIn(8, 64)
    mesh = FloatArray((columns + 1) * (rows + 1) * 2)
    // Capped at half the shorter side so opposite corners never overlap.
    val cornerRadius = min(radius * density, min(width, height) * 0.5f)
    var offset = 0
    for (row in 0..rows) {
      for (column in 0..columns) {
        val sourceX = width * column.toFloat() / columns
        val sourceY = height * row.toFloat() / rows
        val localX = sourceX - width * 0.5f
        val localY = sourceY - height * 0.5f
        val dx = abs(localX) - (width * 0.5f - cornerRadius)
        val dy = abs(localY) - (height * 0.5f - cornerRadius)
        val outerX = max(dx, 0f)
        val outerY = max(dy, 0f)
        val outside = hypot(outerX, outerY)
        // Signed distance to the rounded rectangle: negative inside, zero on the edge.
        val distance = outside + min(max(dx, dy), 0f) - cornerRadius
        // Past a corner centre the normal points away from that centre; otherwise it points along
        // the axis of the nearer straight edge, x when dx > dy.
        var normalX = if (outside > 0.0001f) outerX / outside else if (dx > dy) 1f else 0f
        var normalY = if (outside > 0.0001f) outerY / outside else if (dx > dy) 0f else 1f
        // Flips the normal into the vertex's quadrant; on a centre line sign is 0 and that
        // component vanishes.
        normalX *= sign(localX)
        normalY *= sign(localY)
        // Proximity is 0 on the edge and reaches 1 at depth inward; 4p(1-p)^2 is zero at both ends
        // and peaks at p = 1/3 at 16/27, so strength 11 at density 3 moves vertices outward by at
        // most about 19.6 px.
        val proximity = (-distance / max(depth * density, 1f)).coerceIn(0f, 1f)
        val displacement = strength * density * 4f * proximity * (1f - proximity) * (1f - proximity)
        mesh[offset++] = sourceX + normalX * displacement
        mesh[offset++] = sourceY + normalY * displacement
      }
    }
    clip.reset()
    // Clips away vertices pushed past the rounded edge.
    clip.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, Path.Direction.CW)
  }

  /**
   * Backends draw the source scaled by sx, sy after translating by dx, dy, expose the latest
   * result as frame, and report busy while a result is pending.
   */
  private interface Capture {
    val width: Int
    val height: Int
    val frame: Bitmap?
    val busy: Boolean

    fun capture(source: View, sx: Float, sy: Float, dx: Float, dy: Float)

    fun close()
  }

  private class SoftwareCapture(
    override val width: Int,
    override val height: Int,
    private val ready: () -> Unit,
  ) : Capture {
    /**
     * Drawing is synchronous on the CPU, so a capture is never in flight.
     */
    override val busy = false
    override var frame: Bitmap? = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private val canvas = Canvas(requireNotNull(frame))

    override fun capture(source: View, sx: Float, sy: Float, dx: Float, dy: Float) {
      val target = frame ?: return
      // Cleared first so transparent regions do not keep the previous frame.
      target.eraseColor(Color.TRANSPARENT)
      val restore = canvas.save()
      canvas.scale(sx, sy)
      canvas.translate(dx, dy)
      try {
        source.draw(canvas)
      } finally {
        canvas.restoreToCount(restore)
      }
      ready()
    }

    override fun close() {
      frame?.let {
        if (!it.isRecycled) {
          it.eraseColor(Color.TRANSPARENT)
          // Detaches the bitmap from the reused canvas before recycling it.
          canvas.setBitmap(null)
          it.recycle()
        }
      }
      frame = null
    }
  }

  /**
   * Records the source into a RenderNode, has a HardwareRenderer draw it into an ImageReader
   * surface, and copies each image into the frame bitmap on the main thread.
   */
  private class HardwareCapture(
    override val width: Int,
    override val height: Int,
    private val ready: () -> Unit,
    private val failed: (RuntimeException) -> Unit,
  ) : Capture {
    override var frame: Bitmap? = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    override var busy = false
    private var closed = false
    /**
     * Scratch buffers reused for row-padded copies.
     */
    private val pixels = IntArray(width * height)
    private val row = ByteArray(width * 4)
    private val node = RenderNode("Dorrenia surface capture")
    /**
     * If construction throws, close is never reachable, so the bitmap is recycled here before
     * rethrowing.
     */
    private val reader = try {
      ImageReader.newInstance(
        width,
        height,
        PixelFormat.RGBA_8888,
        2,
        HardwareBuffer.USAGE_CPU_READ_OFTEN or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT,
      )
    } catch (error: RuntimeException) {
      frame?.recycle()
      frame = null
      throw error
    }
    /**
     * A failed setup destroys the renderer, then closes the reader and recycles the bitmap.
     */
    private val renderer = try {
      HardwareRenderer().also { value ->
        try {
          value.setSurface(reader.surface)
          value.setContentRoot(node)
          value.isOpaque = false
        } catch (error: RuntimeException) {
          value.destroy()
          throw error
        }
      }
    } catch (error: RuntimeException) {
      reader.close()
      frame?.recycle()
      frame = null
      throw error
    }

    init {
      node.setPosition(0, 0, width, height)
      reader.setOnImageAvailableListener({ source ->
        try {
          // A reader that is already closed yields no image.
          val latest = try {
            source.acquireLatestImage()
          } catch (error: IllegalStateException) {
            null
          }
          latest?.use { image ->
            if (closed) return@use
            val plane = image.planes[0]
            val buffer = plane.buffer
            val target = frame
            if (target == null || target.isRecycled) return@use
            if (plane.pixelStride != 4) error("Unexpected optical capture format")
            // Tightly packed rows can be copied in one pass without conversion.
            if (plane.rowStride == width * 4) {
              buffer.rewind()
              target.copyPixelsFromBuffer(buffer)
            } else {
              // Padded rows: each row's first width * 4 bytes are packed from RGBA into ARGB ints,
              // so bytes 10 20 30 FF become 0xFF102030.
              for (y in 0 until height) {
                buffer.position(y * plane.rowStride)
                buffer.get(row, 0, width * 4)
                for (x in 0 until width) {
                  val input = x * plane.pixelStride
                  pixels[y * width + x] =
                    (row[input + 3].toInt() and 0xff shl 24) or
                    (row[input].toInt() and 0xff shl 16) or
                    (row[input + 1].toInt() and 0xff shl 8) or
                    (row[input + 2].toInt() and 0xff)
                }
              }
              target.setPixels(pixels, 0, width, 0, 0, width, height)
            }
            ready()
          }
        } catch (error: RuntimeException) {
          // Errors are reported only while open; finally clears busy so the next capture can
          // start.
          if (!closed) failed(error)
        } finally {
          busy = false
        }
      }, Handler(Looper.getMainLooper()))
    }

    override fun capture(source: View, sx: Float, sy: Float, dx: Float, dy: Float) {
      if (closed || busy) return
      busy = true
      val canvas = node.beginRecording(width, height)
      try {
        // CLEAR wipes the previous recording's pixels.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
        canvas.scale(sx, sy)
        canvas.translate(dx, dy)
        source.draw(canvas)
      } finally {
        node.endRecording()
      }
      // The drawn pixels arrive later through the reader listener; any result besides these two
      // clears busy and throws IllegalStateException, which prepareFrame catches.
      val result = renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
      if (result != HardwareRenderer.SYNC_OK && result != HardwareRenderer.SYNC_REDRAW_REQUESTED) {
        busy = false
        error("Surface capture did not render")
      }
    }

    /**
     * Idempotent; the listener is removed first, and each step runs in runCatching so one failure
     * does not skip the rest.
     */
    override fun close() {
      if (closed) return
      closed = true
      busy = false
      runCatching { reader.setOnImageAvailableListener(null, null) }
      runCatching { renderer.destroy() }
      runCatching { node.discardDisplayList() }
      runCatching { reader.close() }
      frame?.let {
        if (!it.isRecycled) {
          it.eraseColor(Color.TRANSPARENT)
          it.recycle()
        }
      }
      frame = null
      pixels.fill(0)
      row.fill(0)
    }
  }

  companion object {
    /**
     * 33 ms allows about 30 captures per second; the sample is capped at 131072 pixels and 768 px
     * per edge.
     */
    private const val FRAME_INTERVAL_MS = 33L
    private const val MAX_CAPTURE_PIXELS = 256 * 512
    private const val MAX_CAPTURE_EDGE = 768
  }
}
