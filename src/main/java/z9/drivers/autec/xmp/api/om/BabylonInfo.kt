/*
 * Describes a status response decoded by Gson, with each JSON key bound to a property through
 * @SerializedName.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Every property is non-nullable, and the server time and all version fields are kept as unparsed
 * strings.
 */
data class BabylonInfo(
    @SerializedName("License") val license: Boolean,
    @SerializedName("LicenseLogAttr") val licenseLogAttr: Boolean,
    @SerializedName("ServerTime") val serverTime: String,
    @SerializedName("N3Version") val n3Version: String,
    @SerializedName("N3ResIDVersion") val n3ResIdVersion: String,
    @SerializedName("N3IBOVersion") val n3IboVersion: String,
    @SerializedName("N3UBI3RVersion") val n3Ubi3rVersion: String,
    @SerializedName("OpenSSL") val openSSL: String,
    @SerializedName("IsConnected") val isConnected: Boolean
)
