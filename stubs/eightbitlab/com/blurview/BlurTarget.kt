// Stand-in for BlurView's BlurTarget: a FrameLayout whose content is recorded into [renderNode] when
// drawn on a hardware canvas, so blur controllers can draw it again.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.graphics.RenderNode
import android.widget.FrameLayout

open class BlurTarget(context: Context) : FrameLayout(context) {
  val renderNode = RenderNode("BlurTarget")

  override fun dispatchDraw(canvas: Canvas) {
    if (!canvas.isHardwareAccelerated) {
      super.dispatchDraw(canvas)
      return
    }
    renderNode.setPosition(0, 0, width, height)
    val recording = renderNode.beginRecording(width, height)
    try {
      super.dispatchDraw(recording)
    } finally {
      renderNode.endRecording()
    }
    canvas.drawRenderNode(renderNode)
  }
}
