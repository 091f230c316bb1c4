/*
 * Holds one access profile as Gson binds it from keys such as RecordID; every field is nullable,
 * so an absent key leaves null.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class OssAccessProfile(
    @SerializedName("RecordID") val recordId: Int?,
    @SerializedName("ProfileName") val profileName: String?,
    @SerializedName("Description") val description: String?,
    @SerializedName("Attendant") val attendant: String?,
    @SerializedName("Doors") val doors: List<OssAccessProfileDoor>?,
    @SerializedName("Groups") val groups: List<OssAccessProfileGroup>?
)
