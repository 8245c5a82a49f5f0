package expo.modules.livaracallservices

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.UUID
import org.dorrenia.rn.MainActivity

/**
 * Exposes the ongoing call service (CallServiceRegistry), the incoming call store (IncomingCalls)
 * and MainActivity's back navigation to JavaScript. Everything touching the registry or the
 * activity runs on the main looper, in the order the calls arrive.
 */
class DorreniaCallServicesModule : Module() {
  /** A fresh id per instance, so a reloaded runtime never acts on the previous one's call. */
  internal val owner: String = UUID.randomUUID().toString()
  internal val main = Handler(Looper.getMainLooper())
  /** Queued start attempts and their promises by token; only touched on the main looper. */
  internal val pendingStarts = mutableMapOf<String, Runnable>()
  internal val pendingReplies = mutableMapOf<String, Promise>()

  /**
   * True when the runtime permissions behind OngoingCallService's foreground types are granted:
   * the microphone always, and the camera too when [camera] is asked.
   */
  internal fun allowed(camera: Boolean): Boolean {
    val context = appContext.reactContext ?: return false
    val needed = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA.takeIf { camera })
    return needed.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
  }

  /** Throws when the React context is gone. */
  private fun context(): Context = requireNotNull(appContext.reactContext)

  /** The main activity while it is in front, or null. */
  private fun activity() = appContext.currentActivity as? MainActivity

  override fun definition() = ModuleDefinition {
    Name("DorreniaCallServices")
    Events("stopped")

    Constant("backPreview") { BackPreviewConstant() }
    Constant("supportedLanguages") { SupportedLanguagesConstant() }

    OnCreate { main.post(ActivateRunnable(this@DorreniaCallServicesModule)) }
    OnDestroy { main.post(RetireRunnable(this@DorreniaCallServicesModule)) }

    // Settles true once the service reports ready, false otherwise (see StartCallRunnable).
    AsyncFunction("startCall") { token: String, language: String, camera: Boolean, promise: Promise ->
      main.post {
        val start = StartCallRunnable(
          this@DorreniaCallServicesModule, token, appContext.reactContext, promise,
          language, camera
        )
        // Registered while queued, so RetireRunnable can cancel it and answer false.
        pendingStarts[token] = start
        pendingReplies[token] = promise
        main.post(start)
      }
    }
    AsyncFunction("promoteCamera") { token: String, promise: Promise ->
      main.post { promise.resolve(CallServiceRegistry.camera(owner, token)) }
    }
    AsyncFunction("setTracks") { token: String, ids: List<String>, promise: Promise ->
      main.post { promise.resolve(CallServiceRegistry.tracks(owner, token, ids)) }
    }
    // Settles once the call's service is gone.
    AsyncFunction("stopCall") { token: String, promise: Promise ->
      main.post { CallServiceRegistry.stop(owner, token, ResolveUnitFunction(promise)) }
    }

    Function("bindIncomingCalls") { value: String? -> IncomingCalls.bind(context(), value) }
    Function("setIncomingCallPreferences") { value: String -> IncomingCalls.preferences(context(), value) }
    Function("stageIncomingCall") { callId: String, dialogId: Long, title: String, video: Boolean ->
      IncomingCalls.stage(context(), callId, dialogId, title, video)
    }
    Function("restoreIncomingCall") { callId: String -> IncomingCalls.restore(context(), callId) }
    Function("readIncomingCall") { callId: String -> IncomingCalls.read(context(), callId)?.toString() }
    Function("dismissIncomingCall") { callId: String -> IncomingCalls.dismiss(context(), callId) }
    Function("clearIncomingCalls") { IncomingCalls.clear(context()) }
    Function("takeIncomingCallAction") { IncomingCalls.takeAction(context()) }
    Function("answerIncomingCall") { callId: String -> IncomingCalls.answer(context(), callId) }
    Function("startRingtone") { callId: String -> IncomingCalls.startRingtone(context(), callId) }
    Function("stopRingtone") { callId: String? -> IncomingCalls.stopRingtone(context(), callId) }

    // Back navigation reaches MainActivity only while it is in front; otherwise nothing changes.
    Function("configureRootBackNavigation") { ready: Boolean, canGoBack: Boolean ->
      main.post { activity()?.configureRootBackNavigation(ready, canGoBack) }
    }
    Function("configureBackNavigation") { enabled: Boolean, capture: Boolean, scope: String, uiOwnsBack: Boolean ->
      main.post { activity()?.configureBackNavigation(enabled, capture, scope, uiOwnsBack) }
    }
    AsyncFunction("captureBackPreview") { scope: String, promise: Promise ->
      main.post {
        val activity = activity()
        if (activity != null) activity.captureBackPreview(scope, ResolveIntFunction(promise)) else promise.resolve(0)
      }
    }
    AsyncFunction("prepareBackNavigation") { promise: Promise ->
      main.post { promise.resolve(activity()?.prepareBackNavigation() ?: false) }
    }
  }
}
