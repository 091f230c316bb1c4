/*
 * Models one card assignment row from JSON, with Gson binding each @SerializedName key to a
 * property.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a missing key yields null, and the validity dates and flags stay raw
 * strings.
 */
data class CardAssignmentRecord(
    @SerializedName("RecordID") val recordId: Int?,
    @SerializedName("PersNo") val persNo: String?,
    @SerializedName("Badge14") val badge14: String?,
    @SerializedName("Badge6") val badge6: String?,
    @SerializedName("VersNo") val versNo: Int?,
    @SerializedName("Mode") val mode: Int?,
    @SerializedName("Flags") val flags: String?,
    @SerializedName("Obsolete") val obsolete: String?,
    @SerializedName("Attendant") val attendant: String?,
    @SerializedName("ValidFrom") val validFrom: String?,
    @SerializedName("ValidUntil") val validUntil: String?
)
