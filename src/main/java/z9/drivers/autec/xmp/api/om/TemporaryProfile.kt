/*
 * Gson maps a JSON profile object with capitalized keys onto these fields; the validity bounds
 * stay raw, unparsed strings.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class TemporaryProfile(
    @SerializedName("Index") val index: Int,
    @SerializedName("ProfileName") val profileName: String,
    @SerializedName("Temporary") val temporary: Boolean,
    @SerializedName("ValidFrom") val validFrom: String,
    @SerializedName("ValidUntil") val validUntil: String,
)
