// Stand-in for React Native's ReactNativeVersion: the version this app is built against.
package com.facebook.react.modules.systeminfo

object ReactNativeVersion {
  @JvmField
  val VERSION: Map<String, Any?> = mapOf("major" to 0, "minor" to 86, "patch" to 3, "prerelease" to null)
}
