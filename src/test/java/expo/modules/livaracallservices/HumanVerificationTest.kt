/*
 * Creates the human verification view through the module, sets its verificationUrl and then drives
 * the WebView's client directly. The main-frame request for the verify page is answered locally
 * with an HTML page embedding the state and sitekey, other requests on the same host are refused
 * with 403, and only the challenge script host is let through. Callback navigations on the app's
 * custom scheme become onToken or onUnavailable events carrying the state. URLs with another host,
 * another path, a repeated state parameter or a quoted sitekey are not loaded, and a renderer
 * crash reports the open challenge and destroys the WebView.
 */
package expo.modules.livaracallservices

import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.dorrenia.rn.AppStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** DorreniaHumanVerification's view, created and fed its verificationUrl through the host. */
@RunWith(RobolectricTestRunner::class)
class HumanVerificationTest {
  /**
   * A 64-character hex state; the served page must carry it as its script nonce and callbacks must
   * echo it back.
   */
  private val state = "ab".repeat(32)
  /**
   * The defaults build the accepted URL; extra appends parameters, which lets a second state be
   * added.
   */
  private fun url(state: String = this.state, extra: String = "") = "https://beta.primary.example/_dorrenia_backend" +
    "/api/auth/native-signup-verify.html?platform=native-inline&state=$state&sitekey=abc&action=signup&theme=dark$extra"
  /**
   * Events the view emits, as name and body, in dispatch order.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  /**
   * A minimal GET request; mainFrame false stands for subresource loads such as scripts.
   */
  private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
  }

  @Test
  fun servesTheChallengeAndReportsItsCallbacksOnly() {
    AppStart.launch()
    val module = AppStart.module("DorreniaHumanVerification")
    // The event callback given to createView appends to events, so the assertions see exactly what
    // the view dispatched.
    val view = module.createView { name, body -> events += name to body } as DorreniaHumanVerificationView
    module.setProp(view, "verificationUrl", url())
    val web = view.getChildAt(0) as WebView
    assertEquals(url(), shadowOf(web).lastLoadedUrl)
    val client = shadowOf(web).webViewClient

    // The verify URL is not fetched from the network; the client returns its own page with the
    // state as nonce and the sitekey taken from the URL.
    val page = client.shouldInterceptRequest(web, request(url()))!!
    assertEquals(200 to "text/html", page.statusCode to page.mimeType)
    assertTrue(page.data.reader().readText().run { "nonce=\"$state\"" in this && "sitekey:'abc'" in this })
    // Any other path on the verification host gets a 403 response instead of network access.
    assertEquals(403, client.shouldInterceptRequest(web, request("https://beta.primary.example/"))!!.statusCode)
    // Null lets the WebView fetch the challenge script itself; a script from an unknown host gets
    // 403.
    assertNull(client.shouldInterceptRequest(web, request("https://challenges.cloudflare.com/turnstile/v0/api.js", false)))
    assertEquals(403, client.shouldInterceptRequest(web, request("https://other.example/a.js", false))!!.statusCode)
    // true blocks the main frame from navigating away; false lets frames of the challenge host
    // navigate.
    assertTrue(client.shouldOverrideUrlLoading(web, request("https://beta.primary.example/")))
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://challenges.cloudflare.com/x", false)))

    val callback = "dorrenia://auth/signup-verification?verification_state=$state&token=t1"
    // The same callback delivered twice is consumed both times but produces a single onToken
    // event.
    repeat(2) { assertTrue(client.shouldOverrideUrlLoading(web, request(callback))) }
    assertEquals(listOf("onToken" to mapOf("token" to "t1", "state" to state)), events)

    val next = "cd".repeat(32)
    // After the URL switches to a new state, the challenge-error callback for that state produces
    // onUnavailable with it.
    module.setProp(view, "verificationUrl", url(next))
    client.shouldOverrideUrlLoading(web, request("dorrenia://auth/challenge-error?state=$next"))
    assertEquals("onUnavailable" to mapOf("state" to next), events.last())

    // Another host, a wrong path, a repeated state or a bad sitekey load nothing.
    for (bad in listOf(
      url().replace("beta.primary", "beta.other"), url().replace("verify.html", "verify.htm"),
      url(extra = "&state=$state"), url().replace("sitekey=abc", "sitekey=a%27b"),
    )) module.setProp(view, "verificationUrl", bad)
    // The last loaded URL is still url(next), so none of the four rejected URLs was loaded.
    assertEquals(url(next), shadowOf(web).lastLoadedUrl)

    // A renderer crash reports the open challenge.
    module.setProp(view, "verificationUrl", url())
    // A crashed renderer: the client reports onUnavailable for the current state and destroys the
    // WebView.
    client.onRenderProcessGone(web, object : RenderProcessGoneDetail() {
      override fun didCrash() = true
      override fun rendererPriorityAtExit() = 0
    })
    assertEquals("onUnavailable" to mapOf("state" to state), events.last())
    assertTrue(shadowOf(web).wasDestroyCalled())
  }
}
