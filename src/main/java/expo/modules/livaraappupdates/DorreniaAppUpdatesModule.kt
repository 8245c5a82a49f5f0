/*
 * Bridges JavaScript to the shared UpdateDownloads instance: it stores which of two beta hosts is
 * chosen, forwards download commands, and relays each state change as an onChange event while
 * JavaScript is observing.
 */
package expo.modules.livaraappupdates

import android.content.Context

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DorreniaAppUpdatesModule : Module() {
  /**
   * Unsubscribe callback returned by observe, or null when no listener is registered.
   */
  private var stop: (() -> Unit)? = null

  /**
   * Throws when the React context is absent.
   */
  private fun downloads() = UpdateDownloads.get(requireNotNull(appContext.reactContext))

  override fun definition() = ModuleDefinition {
    Name("DorreniaAppUpdates")
    Events("onChange")

    // Any other host fails the require before anything is written.
    Function("setUpdateRegion") { base: String ->
      require(
        base == "https://beta.mirror-a.example" ||
          base == "https://beta.mirror-b.example"
      )
      // Remembers whether the alternate update host is selected.
      appContext.reactContext
        ?.getSharedPreferences("dorrenia-beta-updates", Context.MODE_PRIVATE)
        ?.edit()
        ?.putBoolean("iran", base == "https://beta.mirror-b.example")
        ?.apply()
    }

    Constant("betaDownloadProtocol") { 1 }

    OnStartObserving {
      // Dropping the previous listener first stops a repeated start from sending each event twice.
      stop?.invoke()
      stop = downloads().observe { sendEvent("onChange", it) }
    }
    OnStopObserving {
      stop?.invoke()
      stop = null
    }
    OnDestroy {
      stop?.invoke()
      stop = null
    }

    AsyncFunction("getState") { downloads().state() }
    AsyncFunction("start") { release: String -> downloads().start(release) }
    AsyncFunction("resume") { downloads().resume() }
    AsyncFunction("pause") { downloads().pause() }
    AsyncFunction("cancel") { downloads().cancel() }
    AsyncFunction("install") { downloads().install() }
  }
}
