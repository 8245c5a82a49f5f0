package org.dorrenia.rn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.ImageView
import androidx.activity.BackEventCompat
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback

/**
 * Predictive back preview (Android 14+). While enabled it owns back through its own callback on
 * the activity's dispatcher. A capture of the screen taken before a forward navigation is kept per
 * scope; during a back gesture it is shown under the content, which follows the gesture. The
 * committed back is handed on to [onBack].
 */
class DorreniaBackPreview(
  private val activity: ComponentActivity,
  private val onBack: () -> Unit,
) {
  private val captures = HashMap<String, Bitmap>()
  private var enabled = false
  private var capture = false
  private var scope = ""
  private var disposed = false
  /** The capture shown behind [moved] while a preview is in progress. */
  private var shown: ImageView? = null
  private var moved: View? = null
  private var edgeSign = 1

  private val callback = object : OnBackPressedCallback(false) {
    override fun handleOnBackStarted(backEvent: BackEventCompat) {
      edgeSign = if (backEvent.swipeEdge == BackEventCompat.EDGE_RIGHT) -1 else 1
      show()
    }

    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
      moved?.let { it.translationX = edgeSign * backEvent.progress * it.width }
    }

    override fun handleOnBackCancelled() = restore()

    override fun handleOnBackPressed() {
      // Out of the way while onBack runs, so the default back that follows goes elsewhere.
      isEnabled = false
      try {
        onBack()
      } finally {
        isEnabled = this@DorreniaBackPreview.enabled && !disposed
        restore()
      }
    }
  }

  init {
    // Tied to the activity's lifecycle like React Native's callback, and added after it, so it
    // stays ahead of it across stop and start.
    activity.onBackPressedDispatcher.addCallback(activity, callback)
  }

  fun configure(enabled: Boolean, capture: Boolean, scope: String) {
    if (disposed) return
    if (!enabled || !capture || scope != this.scope) restore()
    this.enabled = enabled
    this.capture = capture
    this.scope = scope
    callback.isEnabled = enabled
  }

  /** Keeps a drawing of the current content for [scope]: complete(1), or complete(0) if none. */
  fun captureBeforeNavigation(scope: String, complete: (Int) -> Unit) {
    val view = content()
    if (disposed || view == null) return complete(0)
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    captures.put(scope, bitmap)?.let { old ->
      // A shown capture is taken down before its bitmap is freed.
      if (shown != null && scope == this.scope) restore()
      old.recycle()
    }
    complete(1)
  }

  /** For a back button or key: shows the preview and returns true if a capture will be shown. */
  fun prepareButtonBack(): Boolean = !disposed && show()

  /** Ends any gesture or preview in progress and restores the content. */
  fun suspend() = restore()

  fun dispose() {
    if (disposed) return
    disposed = true
    callback.remove()
    restore()
    captures.values.forEach { it.recycle() }
    captures.clear()
  }

  /** The activity's laid-out content view (the first child of android.R.id.content), if any. */
  private fun content(): View? {
    val frame = activity.findViewById<ViewGroup>(android.R.id.content) ?: return null
    val view = (0 until frame.childCount).map(frame::getChildAt).firstOrNull { it !== shown }
    return view?.takeIf { it.isLaidOut && it.width > 0 && it.height > 0 }
  }

  private fun show(): Boolean {
    if (shown != null) return true
    val bitmap = captures[scope]?.takeIf { enabled && capture && !it.isRecycled } ?: return false
    val view = content() ?: return false
    val frame = view.parent as ViewGroup
    shown = ImageView(activity).apply {
      scaleType = ImageView.ScaleType.FIT_XY
      setImageBitmap(bitmap)
    }
    frame.addView(shown, 0, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    moved = view
    return true
  }

  private fun restore() {
    moved?.translationX = 0f
    shown?.let { (it.parent as? ViewGroup)?.removeView(it) }
    shown = null
    moved = null
  }
}
