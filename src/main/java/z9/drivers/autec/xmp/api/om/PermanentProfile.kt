/*
 * Pairs a profile's Index with its ProfileName for Gson binding.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class PermanentProfile(
    @SerializedName("Index") val index: Int,
    @SerializedName("ProfileName") val profileName: String
)
