/*
 * Maps a requested language code onto a fixed set of supported codes and builds a Context whose
 * resources resolve strings for that language.
 */
package expo.modules.livaracallservices

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

internal object CallLanguages {
  val supported = setOf(
    "en", "fa", "de", "fr", "es", "it", "nl", "pl", "pt", "sv", "vi", "tr",
    "el", "ru", "uk", "he", "hi", "th", "zh", "ja", "ko", "ar"
  )

  // Falls back to English for missing or unsupported language codes.
  fun resolve(value: String?): String {
    return if (value != null && supported.contains(value)) value else "en"
  }

  fun localized(context: Context, language: String?): Context {
    // The current configuration is copied, so the passed context keeps its own locale.
    val configuration = Configuration(context.resources.configuration)
    // Input such as "xx" or null becomes "en", so the returned context always carries a supported
    // locale.
    configuration.setLocale(Locale.forLanguageTag(resolve(language)))
    return context.createConfigurationContext(configuration)
  }
}
