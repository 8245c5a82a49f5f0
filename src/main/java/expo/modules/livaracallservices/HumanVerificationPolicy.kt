package expo.modules.livaracallservices

import android.net.Uri

object HumanVerificationPolicy {
  private const val verificationPath = "/_dorrenia_backend/api/auth/native-signup-verify.html"

  /**
   * The authority must be exactly the host or host:443, so other ports and user info are rejected.
   */
  private fun httpsOrigin(uri: Uri, host: String) =
    uri.isHierarchical &&
      uri.scheme == "https" &&
      uri.host == host &&
      uri.userInfo == null &&
      (uri.encodedAuthority == host || uri.encodedAuthority == "$host:443")

  private fun singleParameter(uri: Uri, name: String): String? {
    if (!uri.isHierarchical) return null
    val values = uri.getQueryParameters(name)
    // A repeated or absent parameter gives null rather than picking one value.
    return values.singleOrNull()
  }

  @JvmStatic
  fun initialState(uri: Uri): String? {
    val trusted = httpsOrigin(uri, "beta.primary.example") || httpsOrigin(uri, "beta.fallback.example")
    if (!trusted ||
      uri.encodedPath != verificationPath ||
      uri.fragment != null ||
      singleParameter(uri, "platform") != "native-inline"
    ) return null
    val state = singleParameter(uri, "state") ?: return null
    // The state must be exactly 64 lowercase hex characters.
    return state.takeIf { Regex("[a-f0-9]{64}").matches(it) }
  }

  fun allowsWidgetResource(uri: Uri) =
    httpsOrigin(uri, "challenges.cloudflare.com") || uri.toString() in setOf("about:blank", "about:srcdoc")

  @JvmStatic
  fun callbackToken(uri: Uri, expectedState: String?): String? {
    if (expectedState == null ||
      !uri.isHierarchical ||
      uri.scheme != "dorrenia" ||
      uri.host != "auth" ||
      uri.path != "/signup-verification" ||
      uri.userInfo != null ||
      uri.encodedAuthority != "auth" ||
      uri.fragment != null ||
      singleParameter(uri, "verification_state") != expectedState
    ) return null
    val token = singleParameter(uri, "token") ?: return null
    // The token must be 1 to 2048 characters with no whitespace or control characters.
    return token.takeIf { it.length in 1..2048 && token.none { c -> c.isWhitespace() || c.code < 32 || c.code == 127 } }
  }
}
