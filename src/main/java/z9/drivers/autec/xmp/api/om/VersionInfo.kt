/*
 * Gson reads a version record from JSON; the build date and time stay raw integers, not parsed.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class VersionInfo(
    @SerializedName("Major") val major: Int,
    @SerializedName("Minor") val minor: Int,
    @SerializedName("BuildDate") val buildDate: Int,
    @SerializedName("BuildTime") val buildTime: Int,
)
