/*
 * Coordinates one call at a time. reserve creates an Entry, the started OngoingCallService
 * attaches to it, and ready reports that it is running. After ready, the caller may promote it to
 * camera and record track ids. finish tears everything down, and every step first checks ownership
 * for the matching owner and token. While a shut-down service is still closing, new reservations
 * are refused, and stop callbacks wait in closed until destroyed reports that service.
 */
package expo.modules.livaracallservices

import android.os.Handler
import android.os.Looper

internal object CallServiceRegistry {
  private val handler = Handler(Looper.getMainLooper())
  private val ownership = CallServiceOwnership()
  private val closed = mutableListOf<() -> Unit>()
  private var closing: OngoingCallService? = null
  private var entry: Entry? = null

  /**
   * ready stays non-null until the service reports ready or the call ends. camera and tracks
   * change only after it is cleared.
   */
  private data class Entry(
    val owner: String,
    val token: String,
    var ready: ((Boolean) -> Unit)?,
    val stopped: (String) -> Unit,
    val disable: (List<String>) -> Unit,
    val tracks: MutableSet<String> = linkedSetOf(),
    var service: OngoingCallService? = null,
    var camera: Boolean = false
  )

  /**
   * Ends the old owner's call, with its callbacks, before ownership drops the token.
   */
  fun activate(owner: String) {
    entry?.let { finish(it.owner, it.token, "runtime_changed") }
    ownership.activate(owner)
  }

  fun reserve(
    owner: String,
    token: String,
    camera: Boolean,
    ready: (Boolean) -> Unit,
    stopped: (String) -> Unit,
    disable: (List<String>) -> Unit
  ): Boolean {
    // Refused until destroyed clears closing for the previous service.
    if (closing != null || !ownership.reserve(owner, token)) return false
    entry = Entry(owner, token, ready, stopped, disable, camera = camera)
    // Give up on the reservation if the service has not reported ready in time. The ready check is
    // by identity, so a timer left by an earlier reservation of the same token cannot end this one.
    handler.postDelayed({
      entry?.let { current ->
        if (current.owner == owner && current.token == token && current.ready === ready) {
          finish(owner, token, "start_timeout")
        }
      }
    }, 4_000)
    return true
  }

  fun attach(owner: String, token: String, service: OngoingCallService): Boolean {
    val current = entry ?: return false
    if (!ownership.owns(owner, token) || current.service != null) return false
    current.service = service
    return true
  }

  fun camera(owner: String, token: String): Boolean {
    val current = entry ?: return false
    if (!ownership.owns(owner, token) || current.ready != null) return false
    if (current.camera) return true
    val service = current.service ?: return false
    // A failed promotion ends the whole call with service_unavailable.
    if (!service.promote(true)) {
      finish(owner, token, "service_unavailable")
      return false
    }
    current.camera = true
    return true
  }

  fun tracks(owner: String, token: String, ids: List<String>): Boolean {
    val current = entry ?: return false
    // Limits are 8 ids of 1 to 160 non-blank characters. A rejected list keeps the earlier tracks.
    if (!ownership.owns(owner, token) || current.ready != null || ids.size > 8) return false
    if (ids.any { it.isBlank() || it.length > 160 }) return false
    current.tracks.clear()
    current.tracks.addAll(ids)
    return true
  }

  fun ready(owner: String, token: String): Boolean {
    val current = entry ?: return false
    if (!ownership.owns(owner, token)) return false
    val callback = current.ready
    // Cleared before invoking, so a later timeout or finish no longer reports false to the
    // starter.
    current.ready = null
    runCatching { callback?.invoke(true) }
    return true
  }

  fun finish(owner: String, token: String, reason: String, notify: Boolean = true) {
    val current = entry ?: return
    // Only the current owner and token pass, so a repeated finish for the same call does nothing.
    if (!ownership.release(owner, token)) return
    entry = null
    runCatching { current.disable(current.tracks.toList()) }
    current.service?.let { service ->
      closing = service
      runCatching { service.shutdown() }
    }
    // Still set only when ready never arrived, for example on start_timeout.
    runCatching { current.ready?.invoke(false) }
    if (notify) runCatching { current.stopped(reason) }
  }

  fun stop(owner: String, token: String, done: () -> Unit) {
    val current = entry
    if (current?.owner == owner && current.token == token) {
      // done is queued before finish sets closing. Without a service there is nothing to wait for,
      // so done runs at once.
      if (current.service != null) closed.add(done)
      finish(owner, token, "released", notify = false)
      if (current.service == null) done()
      return
    }
    // A stop from the same owner after its call already ended waits for the pending shutdown.
    if (closing != null && ownership.owner == owner) closed.add(done)
    else done()
  }

  fun destroyed(service: OngoingCallService) {
    if (closing !== service) return
    closing = null
    // Copied and cleared first, so callbacks that queue new work append to a fresh list.
    val callbacks = closed.toList()
    closed.clear()
    callbacks.forEach { callback -> runCatching { callback() } }
  }

  fun retire(owner: String) {
    entry?.let { if (it.owner == owner) finish(owner, it.token, "runtime_changed") }
    ownership.retire(owner)
  }
}
