/*
 * Looks up driver message strings in the z9.drivers.autec.xmp.messages bundle, per locale or in
 * the default locale. Domain2AutecXmp reads event texts and data templates from it.
 */
package z9.drivers.autec.xmp

import java.util.Locale

import z9.presentation.MultiLocaleMessages

object Messages {
	private const val BUNDLE_NAME = "z9.drivers.autec.xmp.messages"
	private val multiLocaleMessages = MultiLocaleMessages(BUNDLE_NAME, Messages::class.java)

	fun getString(key: String): String {
		return multiLocaleMessages.getString_DefaultLocale(key)
	}

	fun getString(locale: Locale?, key: String): String {
		return multiLocaleMessages.getString(locale, key)
	}

	fun hasString(locale: Locale?, key: String): Boolean {
		return multiLocaleMessages.hasString(locale, key)
	}
}
