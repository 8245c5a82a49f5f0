// Stand-in for react-native-webrtc's WebRTCModule: the native module holding local media tracks by id.
package com.oney.WebRTCModule

import com.facebook.react.bridge.ReactContext
import java.util.UUID

class WebRTCModule(val reactContext: ReactContext) {
  /** A local track as getUserMedia creates it; [kind] is "audio" or "video". */
  class Track(val id: String, val kind: String) {
    @Volatile var enabled = true
      internal set
  }

  private val tracks = LinkedHashMap<String, Track>()

  /** Creates an enabled audio track, and a video track when [video] is set; returns their ids. */
  @Synchronized
  fun getUserMedia(audio: Boolean, video: Boolean): List<String> =
    listOfNotNull("audio".takeIf { audio }, "video".takeIf { video }).map { kind ->
      Track(UUID.randomUUID().toString(), kind).also { tracks[it.id] = it }.id
    }

  /** The live track with this id, or null once released or never created. */
  @Synchronized
  fun track(id: String): Track? = tracks[id]

  /** [pcId] -1 means a local track; unknown ids are ignored. */
  @Synchronized
  fun mediaStreamTrackSetEnabled(pcId: Int, id: String, enabled: Boolean) {
    tracks[id]?.enabled = enabled
  }

  /** Stops the track and forgets it. */
  @Synchronized
  fun mediaStreamTrackRelease(id: String) {
    tracks.remove(id)?.enabled = false
  }
}
