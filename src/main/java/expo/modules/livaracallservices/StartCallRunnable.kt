/*
 * Starts a call for one token once the React context is resumed, reposting itself on the main
 * handler while the activity is alive but not yet resumed. It then checks the context, token,
 * language and camera permission, and reserves the call in CallServiceRegistry with callbacks for
 * the reply, the stop event and track release. Finally it launches OngoingCallService. A failed
 * check or a failed reservation resolves the promise with false.
 */
package expo.modules.livaracallservices

import android.content.Context
import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.ReactContext
import com.facebook.react.common.LifecycleState
import com.oney.WebRTCModule.WebRTCModule
import expo.modules.kotlin.Promise

internal class StartCallRunnable(
  private val module: DorreniaCallServicesModule,
  private val token: String,
  private val context: Context?,
  private val promise: Promise,
  private val language: String,
  private val camera: Boolean
) : Runnable {
  /**
   * The same instance is reposted, so this count persists across retries.
   */
  private var attempts = 0

  override fun run() {
    // Entries are cleared first and re-added only when rescheduling, so the maps hold only live
    // retries.
    module.pendingStarts.remove(token)
    module.pendingReplies.remove(token)
    val activity = module.appContext.currentActivity
    val ready = activity != null && !activity.isFinishing && !activity.isDestroyed
    val resumed = (context as? ReactContext)?.lifecycleState == LifecycleState.RESUMED
    // While the activity is alive but not yet resumed, retry every 50 ms, at most 24 times.
    if (ready && !resumed && attempts++ < 24) {
      // Registering the retry lets RetireRunnable cancel it and answer the promise with false.
      module.pendingStarts[token] = this
      module.pendingReplies[token] = promise
      module.main.postDelayed(this, 50)
      return
    }
    // Reached once resumed, when the activity is gone or finishing, or after 24 retries (about 1.2
    // s).
    val valid = context != null &&
      token.matches(Regex("[a-fA-F0-9-]{36}")) &&
      language in CallLanguages.supported &&
      module.allowed(camera)
    if (!valid) {
      promise.resolve(false)
      return
    }
    val rtc = (context as? ReactContext)?.getNativeModule(WebRTCModule::class.java)
    val reserved = rtc != null && CallServiceRegistry.reserve(
      module.owner,
      token,
      camera,
      ResolveBooleanFunction(promise),
      StoppedEventFunction(module, token),
      DisableTracksFunction(rtc)
    )
    if (!reserved) {
      promise.resolve(false)
      return
    }
    try {
      val intent = Intent(context, OngoingCallService::class.java)
        .putExtra("owner", module.owner)
        .putExtra("token", token)
        .putExtra("camera", camera)
        .putExtra("language", language)
      // API 26+ starts the service through startForegroundService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    } catch (error: Exception) {
      // The call is already reserved, so it is finished in the registry instead of resolving the
      // promise here.
      CallServiceRegistry.finish(module.owner, token, "service_unavailable")
    }
  }
}
