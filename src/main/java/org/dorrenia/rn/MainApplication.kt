/*
 * Prepares the application process. The React host is built on first use from the generated
 * package list. onCreate may point update downloads at another host, based on a stored flag, and
 * sets the release level. It then loads React Native and notifies Expo's lifecycle dispatcher, in
 * that order.
 */
package org.dorrenia.rn

import android.app.Application
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.core.net.toUri
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory
import expo.modules.updates.UpdatesController
import java.util.Locale

class MainApplication : Application(), ReactApplication {

  /**
   * Built lazily, on first access rather than at construction.
   */
  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList = PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    // When the "iran" preference is set, updates are fetched from the
    // alternate update host before React Native starts.
    val preferences = getSharedPreferences("dorrenia-beta-updates", MODE_PRIVATE)
    if (preferences.getBoolean("iran", false)) {
      val baseURL = packageManager
        .getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        .metaData
        .getString("expo.modules.updates.EXPO_UPDATE_URL")
      // Only the URL authority (host and port) is swapped; the scheme, path and query stay. A
      // missing URL key leaves beta null, so no override happens.
      val beta = baseURL?.toUri()?.buildUpon()?.authority("mirror-updates.example")?.build()
      if (beta != null) {
        UpdatesController.overrideConfiguration(
          this,
          mapOf(
            "updateUrl" to beta,
            "scopeKey" to "https://mirror-scope.example",
          ),
        )
      }
    }
    // Parsing "STABLE" and the fallback both give STABLE. It is assigned before loadReactNative is
    // called.
    val releaseLevel =
      try {
        "stable".uppercase(Locale.ROOT).let(ReleaseLevel::valueOf)
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Expo modules are told about the change after the framework's own handling.
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
