package eightbitlab.com.blurview

/**
 * Installs a RenderEffect-based region blur on a [BlurView].
 */
object DorreniaRegionBlur {
    /** Stops and destroys the view's current controller and replaces it with a [RegionController]. */
    fun install(view: BlurView, target: BlurTarget): BlurViewFacade {
        // The old controller is stopped and destroyed first, so its pre-draw listener no longer
        // fires on this view.
        view.blurController.setBlurAutoUpdate(false)
        view.blurController.destroy()
        val controller = RegionController(view, target)
        view.blurController = controller
        return controller
    }

    /** Destroys the view's current blur controller. */
    fun retire(view: BlurView) = view.blurController.destroy()
}
