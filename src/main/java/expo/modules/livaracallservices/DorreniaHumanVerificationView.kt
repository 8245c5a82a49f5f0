/*
 * Hosts a WebView that shows a locally generated verification challenge and reports its outcome to
 * JavaScript as onToken or onUnavailable events. loadVerification stores a LocalChallenge and its
 * state, then loads the challenge URL, and shouldInterceptRequest answers that URL with the stored
 * HTML. Other main-frame loads and disallowed subresources are refused. A main-frame dorrenia:
 * callback is checked against expectedState, which is cleared before each event, so one challenge
 * yields at most one event. A renderer crash or detaching from the window releases the WebView for
 * good.
 */
package expo.modules.livaracallservices

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class DorreniaHumanVerificationView(
  context: Context,
  appContext: AppContext,
) : ExpoView(context, appContext) {
  override val shouldUseAndroidLayout = true
  private val onToken by EventDispatcher()
  private val onUnavailable by EventDispatcher()
  /**
   * shouldInterceptRequest reads this field on a WebView background thread, so writes from the
   * main thread must be visible there.
   */
  @Volatile
  private var document: LocalChallenge? = null
  private var browser: WebView? = null
  /**
   * Null means no callback is accepted. It is set per challenge and cleared once an event is sent
   * or the browser is released.
   */
  private var expectedState: String? = null
  /**
   * Set only on detach. After that, no load starts and no event is emitted.
   */
  private var disposed = false

  init {
    val webView = WebView(context)
    browser = webView
    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.allowFileAccess = false
    webView.settings.allowContentAccess = false
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    webView.settings.setSupportMultipleWindows(false)
    webView.webViewClient = object : WebViewClient() {
      override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Crashes of a WebView that was already released are ignored. The state is read first
        // because releaseBrowser clears it.
        if (browser === view) {
          val state = expectedState
          releaseBrowser()
          if (!disposed) {
            if (state != null) onUnavailable(mapOf("state" to state))
          }
        }
        // Returning true marks the crash as handled, so the app process is not killed along with
        // the renderer.
        return true
      }

      override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest,
      ): WebResourceResponse? {
        // The volatile field is read once, so the URL check and the HTML served come from the same
        // challenge.
        val localDocument = document
        // Serve the locally generated challenge document for its own URL; every
        // other main-frame request and any disallowed subresource is refused.
        if (request.isForMainFrame &&
          request.method == "GET" &&
          request.url.toString() == localDocument?.url
        ) {
          return WebResourceResponse(
            "text/html",
            "UTF-8",
            200,
            "OK",
            mapOf(
              "Cache-Control" to "no-store",
              "Referrer-Policy" to "origin",
            ),
            localDocument!!.html.toByteArray().inputStream(),
          )
        }

        // Every other main-frame load gets a 403 response, as does any subresource the policy
        // rejects.
        if (request.isForMainFrame || !HumanVerificationPolicy.allowsWidgetResource(request.url)) {
          return WebResourceResponse(
            "text/plain",
            "UTF-8",
            403,
            "Forbidden",
            mapOf("Cache-Control" to "no-store"),
            "Verification navigation blocked.".toByteArray().inputStream(),
          )
        }
        // Null lets the WebView fetch an allowed widget resource from the network as usual.
        return null
      }

      override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url
        // Only the generated main-frame callback can complete a challenge.
        if (request.isForMainFrame && url.scheme == "dorrenia") {
          // A token is only accepted when callbackToken returns non-null for the current
          // expectedState.
          val token = HumanVerificationPolicy.callbackToken(url, expectedState)
          if (!disposed && token != null) {
            val state = expectedState ?: return true
            // Consume the state before dispatching so a repeated callback
            // cannot deliver a second event.
            expectedState = null
            onToken(mapOf("token" to token, "state" to state))
          } else if (
            !disposed &&
            expectedState != null &&
            url.toString() == "dorrenia://auth/challenge-error?state=$expectedState"
          ) {
            val state = expectedState ?: return true
            expectedState = null
            onUnavailable(mapOf("state" to state))
          }
          // Every main-frame dorrenia: URL is cancelled, whether or not it produced an event.
          return true
        }
        // Returning true cancels the navigation. Only subresources the policy allows may load.
        return request.isForMainFrame || !HumanVerificationPolicy.allowsWidgetResource(url)
      }
    }
    addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
  }

  fun loadVerification(url: String) {
    // Skipping a repeated URL keeps a re-render from restarting a challenge that is already
    // showing.
    if (disposed || url == document?.url) return
    val nextUrl = Uri.parse(url)
    // When LocalChallenge.from yields null, nothing changes and the previous challenge stays
    // active.
    val challenge = LocalChallenge.from(nextUrl) ?: return
    expectedState = challenge.state
    document = challenge
    // After a renderer crash, browser is null. The new challenge is dropped and reported
    // unavailable at once.
    val webView = browser ?: run {
      expectedState = null
      document = null
      onUnavailable(mapOf("state" to challenge.state))
      return
    }
    // The request for this URL is answered with the local document in
    // shouldInterceptRequest.
    webView.loadUrl(url)
  }

  private fun releaseBrowser() {
    // Clearing these first makes any late callback or intercepted request from this WebView get
    // refused.
    expectedState = null
    document = null
    val webView = browser ?: return
    browser = null
    removeView(webView)
    webView.destroy()
  }

  override fun onDetachedFromWindow() {
    // Setting this before the release stops later prop updates or callbacks from loading or
    // emitting.
    disposed = true
    releaseBrowser()
    super.onDetachedFromWindow()
  }
}
