package expo.modules.livaraappupdates

import org.json.JSONException
import org.json.JSONObject

internal data class Release(
  val versionName: String,
  val versionCode: Int,
  val sizeBytes: Long,
  val sha256: String,
  val file: String
) {
  fun json(): JSONObject =
    JSONObject()
      .put("versionName", versionName)
      .put("versionCode", versionCode)
      .put("sizeBytes", sizeBytes)
      .put("sha256", sha256)
      .put("file", file)

  fun map(): Map<String, Any> = mapOf(
    "versionName" to versionName,
    "versionCode" to versionCode,
    "sizeBytes" to sizeBytes,
    "sha256" to sha256,
    "file" to file
  )

  companion object {
    // Unreadable JSON or a missing or mistyped field is an invalid release too.
    fun parse(raw: String): Release =
      try { read(raw) } catch (_: JSONException) { throw IllegalArgumentException("Invalid release information.") }

    private fun read(raw: String): Release {
      // Caps the input at 16 * 1024 = 16384 characters before any JSON parsing.
      require(raw.length <= 16 * 1024) { "Invalid release information." }
      val value = JSONObject(raw)
      val release = Release(
        value.getString("versionName"),
        value.getInt("versionCode"),
        value.getLong("sizeBytes"),
        value.getString("sha256").lowercase(),
        value.getString("file")
      )
      // The hash is already lowercased here, so uppercase hex passes. Size must be 1,048,576 to
      // 1,073,741,824 bytes inclusive, and file must name the version, e.g. 1.2.3 requires
      // dorrenia-beta-android-1.2.3.apk.
      require(
        VERSION.matches(release.versionName) &&
          release.versionCode > 0 &&
          release.sizeBytes in 1024L * 1024..1024L * 1024 * 1024 &&
          SHA256.matches(release.sha256) &&
          release.file == "dorrenia-beta-android-${release.versionName}.apk"
      ) { "Invalid release information." }
      return release
    }

    private val VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")
    private val SHA256 = Regex("[a-f0-9]{64}")
  }
}
