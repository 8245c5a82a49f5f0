/*
 * Callback that disables, then releases, each WebRTC media track whose id it receives.
 */
package expo.modules.livaracallservices

import com.oney.WebRTCModule.WebRTCModule

internal class DisableTracksFunction(private val rtc: WebRTCModule) : (List<String>) -> Unit {
  override fun invoke(ids: List<String>) {
    // An empty list does nothing.
    for (id in ids) {
      rtc.mediaStreamTrackSetEnabled(-1, id, false)
      rtc.mediaStreamTrackRelease(id)
    }
  }
}
