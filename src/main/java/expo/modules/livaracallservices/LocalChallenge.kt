package expo.modules.livaracallservices

import android.net.Uri

data class LocalChallenge(val url: String, val state: String, val html: String) {
  companion object {
    fun from(uri: Uri): LocalChallenge? {
      val state = HumanVerificationPolicy.initialState(uri) ?: return null
      val site = uri.getQueryParameter("sitekey") ?: return null
      val action = uri.getQueryParameter("action")
      val theme = uri.getQueryParameter("theme")
      // The sitekey, action and theme go into the script as they are, so the sitekey must be a
      // token of 1 to 128 characters and the other two must come from fixed words; a missing
      // action or theme is null and fails the set check.
      if (
        !Regex("[A-Za-z0-9_-]{1,128}").matches(site) ||
          action !in setOf("login", "signup") ||
          theme !in setOf("dark", "light")
      ) {
        return null
      }
      // A language outside CallLanguages.supported falls back to auto, which the lang attribute
      // writes as und; for example, language=fa gives dir="rtl".
      val language = uri.getQueryParameter("language")
        ?.takeIf { CallLanguages.supported.contains(it) } ?: "auto"
      val direction = if (language in setOf("ar", "fa", "he")) "rtl" else "ltr"
      val html =
        """
        <!doctype html><html lang="${if (language == "auto") "und" else language}" dir="$direction"><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <meta http-equiv="Content-Security-Policy" content="default-src 'none'; script-src 'nonce-$state' https://challenges.cloudflare.com; frame-src https://challenges.cloudflare.com; connect-src https://challenges.cloudflare.com; style-src 'unsafe-inline'; base-uri 'none'; form-action 'none'">
        <style>*{box-sizing:border-box}html,body{margin:0;background:transparent}#check{width:100%}</style></head>
        <body><div id="check"></div><script nonce="$state">
        function failed(){location.replace('dorrenia://auth/challenge-error?state=$state');}
        var loadTimer=setTimeout(failed,30000);
        function ready(){clearTimeout(loadTimer);turnstile.render('#check',{sitekey:'$site',action:'$action',theme:'$theme',language:'$language',size:innerWidth<300?'compact':'flexible',
          callback:function(token){location.replace('dorrenia://auth/signup-verification?verification_state=$state&token='+encodeURIComponent(token));},
          'error-callback':function(){failed();return true;},'expired-callback':failed,'timeout-callback':failed});}
        var api=document.createElement('script');api.src='https://challenges.cloudflare.com/turnstile/v0/api.js?onload=ready&render=explicit';api.onerror=failed;document.head.appendChild(api);
        </script></body></html>
      """.trimIndent()
      return LocalChallenge(uri.toString(), state, html)
    }
  }
}
