// Stand-in for the Z9 platform's presentation helpers (the host program): message bundles and the string formatter.
package z9.presentation

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/** Reads a resource bundle in any locale; a missing key answers `!key!`. */
class MultiLocaleMessages(private val bundleName: String, private val clazz: Class<*>) {
    private fun bundle(locale: Locale?) = ResourceBundle.getBundle(bundleName, locale ?: Locale.getDefault(), clazz.classLoader)

    fun hasString(locale: Locale?, key: String): Boolean = bundle(locale).containsKey(key)

    fun getString(locale: Locale?, key: String): String =
        try { bundle(locale).getString(key) } catch (e: MissingResourceException) { "!$key!" }

    fun getString_DefaultLocale(key: String): String = getString(null, key)
}

class StringFormatter(val locale: Locale) {
    companion object {
        fun INSTANCE(language: String?) = StringFormatter(if (language == null) Locale.getDefault() else Locale.forLanguageTag(language))
    }
}
