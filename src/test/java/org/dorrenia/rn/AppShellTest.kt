/*
 * Checks the app shell. The application's onCreate overrides the update configuration only when a
 * stored preference is set, and forwards configuration changes to the Expo dispatcher.
 * MainActivity gets an edge-to-edge window with a wrapped React delegate, and picks a display mode
 * by refresh rate, releasing that preference under power saving or when paused. With SDK_INT
 * forced to 36, the root and scoped back navigation calls enable or disable React Native's back
 * callback, and the default back reapplies that choice afterwards.
 */
package org.dorrenia.rn

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.updates.UpdatesController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowDisplayManager.ModeBuilder.modeBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppShellTest {
  @Test
  fun appStartOverridesUpdatesOnlyWithTheIranPreference() {
    // The application the Expo dispatcher recorded when it was created.
    val app = AppStart.application
    assertSame(app, ApplicationLifecycleDispatcher.createdApplication)
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedReleaseLevel)
    // Cleared first so the null check below sees only what this onCreate did.
    UpdatesController.overriddenConfiguration = null
    app.onCreate()
    assertNull(UpdatesController.overriddenConfiguration)
    // commit writes the flag synchronously, before onCreate reads it.
    app.getSharedPreferences("dorrenia-beta-updates", 0).edit().putBoolean("iran", true).commit()
    app.onCreate()
    val url = Uri.parse("https://mirror-updates.example/api/manifest?channel=production")
    // With the flag set, onCreate installs both an update URL and a scope key.
    assertEquals(mapOf("updateUrl" to url, "scopeKey" to "https://mirror-scope.example"), UpdatesController.overriddenConfiguration)
    // A copy of the current configuration with only fontScale changed, so the forwarded value is
    // easy to identify.
    app.onConfigurationChanged(Configuration(app.resources.configuration).apply { fontScale = 1.3f })
    assertEquals(1.3f, ApplicationLifecycleDispatcher.lastConfiguration!!.fontScale)
  }

  @Test
  fun mainScreenIsEdgeToEdgeWithTheWrappedDelegate() {
    val activity = AppStart.launch().get()
    val window = activity.window
    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    // false means the window draws under the system bars.
    assertFalse(window.decorFitsSystemWindows())
    assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.attributes.layoutInDisplayCutoutMode)
    assertEquals(WindowInsetsController.BEHAVIOR_DEFAULT, window.insetsController!!.systemBarsBehavior)
    val bars = WindowInsets.Type.systemBars()
    // Masking with bars checks that every system bar is requested visible, whatever other types
    // are requested.
    assertEquals(bars, window.insetsController!!.requestedVisibleTypes and bars)
    val delegate = ReflectionHelpers.getField<Any>(activity, "mDelegate") as ReactActivityDelegateWrapper
    assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    assertEquals("main", delegate.mainComponentName)
    // The content root's tag "main" shows the React root for the main component was attached.
    assertEquals("main", activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).tag)
  }

  @Test
  fun refreshRateIsTheFastestUpTo120HzAtThisResolutionUnlessSavingPower() {
    val current = ShadowDisplay.getDefaultDisplay().mode
    // scale 2 gives a mode at double the current resolution.
    fun mode(id: Int, hz: Float, scale: Int = 1) =
      modeBuilder(id).setWidth(current.physicalWidth * scale).setHeight(current.physicalHeight * scale).setRefreshRate(hz).build()
    // Mode 12 is expected: 144 Hz is above the 120 Hz cap, and mode 14 has another resolution.
    ShadowDisplayManager.setSupportedModes(0, current, mode(11, 90f), mode(12, 120f), mode(13, 144f), mode(14, 120f, 2))
    val controller = AppStart.launch()
    val activity = controller.get()
    fun powerSave(on: Boolean) {
      shadowOf(activity.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(on)
      // The broadcast is what makes the activity re-evaluate; setting the shadow's mode alone does
      // not notify it.
      activity.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
    }
    fun assertPreferred(id: Int, hz: Float) {
      // Idles first so a posted update has been applied.
      ShadowLooper.idleMainLooper()
      assertEquals(id, activity.window.attributes.preferredDisplayModeId)
      assertEquals(hz, activity.window.decorView.requestedFrameRate, 0f)
    }
    assertPreferred(12, 120f)
    powerSave(true)
    // Power saving clears the preference: mode id 0 and an unset frame rate.
    assertPreferred(0, Float.NaN) // REQUESTED_FRAME_RATE_CATEGORY_DEFAULT
    powerSave(false)
    assertPreferred(12, 120f)
    // Pausing clears the preference and unregisters the power save receiver.
    controller.pause()
    assertPreferred(0, Float.NaN)
    powerSave(false) // No longer registered: nothing is re-evaluated.
    assertPreferred(0, Float.NaN)
  }

  /** Launches MainActivity and returns React Native's back callback, with ownership built on Android 16 and the manifest's target. */
  private fun launchOnAndroid16(block: (MainActivity, OnBackPressedCallback) -> Unit): Pair<MainActivity, OnBackPressedCallback> {
    val activity = AppStart.launch().get()
    // React Native's back callback, read reflectively from the activity.
    val callback = ReflectionHelpers.getField<OnBackPressedCallback>(activity, "mBackPressedCallback")
    val sdk = Build.VERSION.SDK_INT
    // Forced to 36 only while block runs; finally restores it even when an assertion throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 36)
    try {
      block(activity, callback)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    return activity to callback
  }

  @Test
  fun backOwnershipEnablesReactNativesCallbackOnlyWhenItShouldHandleBack() {
    launchOnAndroid16 { activity, callback ->
      callback.isEnabled = false
      // Before the root is ready, React Native's callback handles back.
      activity.configureRootBackNavigation(ready = false, canGoBack = false)
      assertTrue(callback.isEnabled)
      // Ready with no history to go back to, the callback is disabled.
      activity.configureRootBackNavigation(ready = true, canGoBack = false)
      assertFalse(callback.isEnabled)
      // With history, the callback handles back again.
      activity.configureRootBackNavigation(ready = true, canGoBack = true)
      assertTrue(callback.isEnabled)
      activity.configureRootBackNavigation(ready = true, canGoBack = false)
      // A disabled chat scope leaves the callback enabled; the same scope enabled with uiOwnsBack
      // turns it off.
      activity.configureBackNavigation(enabled = false, capture = false, scope = "chat", uiOwnsBack = true)
      assertTrue(callback.isEnabled)
      activity.configureBackNavigation(enabled = true, capture = false, scope = "chat", uiOwnsBack = true)
      assertFalse(callback.isEnabled)
    }
  }

  @Test
  fun backButtonRunsTheDefaultBackThenReappliesOwnership() {
    // Root ready with no history, so ownership leaves the callback disabled.
    val (activity, callback) = launchOnAndroid16 { activity, _ -> activity.configureRootBackNavigation(true, false) }
    // Re-enabled by hand, to show the default back turns it off again.
    callback.isEnabled = true
    activity.invokeDefaultOnBackPressed()
    // The default back with nothing to go back to finishes the activity.
    assertTrue(activity.isFinishing)
    assertFalse(callback.isEnabled)
  }
}
