/*
 * Sends a username and password under the Username and Password keys.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class PlainLogin(
    @SerializedName("Username") val username: String,
    @SerializedName("Password") val password: String
)
