package org.dorrenia.rn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  private var backPreview: DorreniaBackPreview? = null
  /**
   * Created on first use, because reading applicationInfo needs the activity to be attached to its
   * context.
   */
  private val backOwnership by lazy { DorreniaBackOwnership(this) }

  // Reports whether root navigation is ready and whether it can go back.
  fun configureRootBackNavigation(ready: Boolean, canGoBack: Boolean) {
    backOwnership.navigation(ready, canGoBack)
  }

  fun configureBackNavigation(
    enabled: Boolean,
    capture: Boolean,
    scope: String,
    uiOwnsBack: Boolean,
  ) {
    // The preview's enabled flag is also passed as previewOwnsBack, so an enabled preview disables
    // React Native's callback. Ownership is updated before the preview is configured.
    backOwnership.accountUi(uiOwnsBack, enabled)
    configureBackPreview(enabled, capture, scope)
  }

  fun captureBackPreview(scope: String, complete: (Int) -> Unit) {
    // Below API 34 there is no preview, and callers get 0 at once. Without a preview instance they
    // also get 0.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      complete(0)
    } else {
      backPreview?.captureBeforeNavigation(scope, complete) ?: complete(0)
    }
  }

  fun configureBackPreview(enabled: Boolean, capture: Boolean, scope: String) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
    // One preview instance is created on first need and shared with prepareBackNavigation().
    val preview = backPreview ?: DorreniaBackPreview(this, ::onBackPressed).also {
      backPreview = it
    }
    preview.configure(enabled, capture, scope)
  }

  fun prepareBackNavigation(): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false
    val preview = backPreview ?: DorreniaBackPreview(this, ::onBackPressed).also {
      backPreview = it
    }
    return preview.prepareButtonBack()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // Passing null drops any saved instance state, so the activity always starts fresh.
    super.onCreate(null)
    applyEdgeToEdgeSystemBars()
  }

  /**
   * Draws behind the display cutout and the system bars while keeping the
   * bars visible; reapplied whenever the window regains focus.
   */
  private fun applyEdgeToEdgeSystemBars() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS exists only from API 30. API 28–29 fall back to
      // SHORT_EDGES.
      val cutoutMode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
      } else {
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
      }
      val attributes = window.attributes
      // Writing window attributes triggers a relayout, so they are written only on a real change.
      // This matters because the method runs on every focus gain.
      if (attributes.layoutInDisplayCutoutMode != cutoutMode) {
        attributes.layoutInDisplayCutoutMode = cutoutMode
        window.attributes = attributes
      }
    }
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val insetsController = WindowCompat.getInsetsController(window, window.decorView).apply {
      systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT
    }
    insetsController.show(WindowInsetsCompat.Type.systemBars())
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    super.onWindowFocusChanged(hasFocus)
    if (hasFocus) applyEdgeToEdgeSystemBars()
  }

  /**
   * Prefers the fastest display mode at the current resolution, up to 120 Hz.
   * In battery saver the preference is released to the system default.
   */
  private fun updateRefreshRate() {
    val display = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) display
    else @Suppress("DEPRECATION") windowManager.defaultDisplay
    // With no display or current mode, nothing is changed.
    val cur = display?.mode ?: return
    val batterySaver =
      (getSystemService(Context.POWER_SERVICE) as PowerManager).isPowerSaveMode
    // Cap at 120 Hz (≤120.1 tolerates float rounding) and consider only modes
    // that match the current physical resolution. With no match, release back
    // to the system default, as in battery saver.
    val mode = display.supportedModes
      .filter { m ->
        m.physicalWidth == cur.physicalWidth &&
        m.physicalHeight == cur.physicalHeight &&
        m.refreshRate <= 120.1f
      }
      .maxByOrNull { it.refreshRate }
    window.attributes = window.attributes.apply {
      // A mode id of 0 means no preference.
      preferredDisplayModeId = if (batterySaver || mode == null) 0 else mode.modeId
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      window.decorView.requestedFrameRate =
        if (batterySaver || mode == null) View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
        else mode.refreshRate
    }
  }

  private val powerChanges = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = updateRefreshRate()
  }

  // Follows battery-saver changes while resumed and reapplies the refresh rate
  // and system bars once the window is laid out again.
  override fun onResume() {
    super.onResume()
    // From API 33 registerReceiver needs an export flag. This system broadcast still reaches a
    // receiver that is not exported.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(powerChanges, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED), Context.RECEIVER_NOT_EXPORTED)
    } else {
      @Suppress("DEPRECATION")
      registerReceiver(powerChanges, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }
    // Posted so it runs after the decor view is attached and laid out, when display and window
    // attributes reflect the resumed state.
    window.decorView.post {
      updateRefreshRate()
      applyEdgeToEdgeSystemBars()
    }
  }

  // Suspends any prepared back preview when the activity is paused.
  override fun onPause() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      backPreview?.suspend()
    }
    // Drop any back ownership claimed by the UI.
    backOwnership.accountUi(false, false)
    // The receiver is registered on every resume, so each pause must unregister it to keep the
    // calls paired.
    unregisterReceiver(powerChanges)
    // Release the refresh-rate preference while in the background.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      window.decorView.requestedFrameRate = View.REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
    }
    window.attributes = window.attributes.apply { preferredDisplayModeId = 0 }
    super.onPause()
  }

  override fun onDestroy() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      backPreview?.dispose()
    }
    // Cleared so a later call cannot reach a disposed preview.
    backPreview = null
    super.onDestroy()
  }

  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag, fabricEnabled.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this,
              mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled
          ){})
  }

  // Up to Android 11 (API 30), back moves the task to the background instead of
  // finishing the root activity. Later versions use the default behavior and
  // then reapply the back callback state.
  override fun invokeDefaultOnBackPressed() {
    // moveTaskToBack(false) returns false when this activity is not the task root.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        // For non-root activities, use the default implementation to finish them.
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
      backOwnership.apply()
    }
  }
}
