/*
 * Tracks the active owner string and at most one call token reserved under it, so only the current
 * owner can reserve, hold or release a call.
 */
package expo.modules.livaracallservices

internal class CallServiceOwnership {
  var owner: String? = null
    private set
  var token: String? = null
    private set

  /**
   * Switching owner drops any held token and returns it.
   */
  fun activate(value: String): String? {
    val previous = token
    owner = value
    token = null
    return previous
  }

  /**
   * A second reserve fails while a token is held, even for the same call.
   */
  fun reserve(value: String, call: String): Boolean {
    if (owner != value || token != null) return false
    token = call
    return true
  }

  fun owns(value: String, call: String): Boolean {
    return owner == value && token == call
  }

  fun release(value: String, call: String): Boolean {
    if (!owns(value, call)) return false
    token = null
    return true
  }

  /**
   * Returns null when another owner is active or no token was held.
   */
  fun retire(value: String): String? {
    if (owner != value) return null
    val previous = token
    owner = null
    token = null
    return previous
  }
}
