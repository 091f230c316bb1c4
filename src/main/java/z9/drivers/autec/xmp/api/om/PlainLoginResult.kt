/*
 * Holds a login response; either token may be null, and Expiration stays an unparsed string.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class PlainLoginResult(
    @SerializedName("AccessToken") val accessToken: String?,
    @SerializedName("Expiration") val expiration: String,
    @SerializedName("RefreshToken") val refreshToken: String?
)
