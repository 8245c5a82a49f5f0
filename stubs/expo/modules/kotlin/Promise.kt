// Stand-in for Expo's Promise: how an AsyncFunction settles the JavaScript promise it returns.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any? = null)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's promise: the first settlement wins and stays readable from any thread. */
class HostPromise : Promise {
  @Volatile var isSettled = false
    private set
  var value: Any? = null
    private set
  /** The rejection's code, message and cause; code is null unless rejected. */
  var code: String? = null
    private set
  var message: String? = null
    private set
  var cause: Throwable? = null
    private set

  val isRejected: Boolean get() = code != null

  @Synchronized
  override fun resolve(value: Any?) {
    if (isSettled) return
    this.value = value
    isSettled = true
  }

  @Synchronized
  override fun reject(code: String, message: String?, cause: Throwable?) {
    if (isSettled) return
    this.code = code
    this.message = message
    this.cause = cause
    isSettled = true
  }

  override fun toString() = if (!isSettled) "pending" else if (isRejected) "rejected $code: $message" else "resolved $value"
}
