/*
 * Builds a Gson with default settings, which honours the SerializedName annotations on the model
 * classes.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object AutecXmpJson {
	fun buildGson(): Gson = GsonBuilder()
		.create()
}
