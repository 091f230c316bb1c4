/*
 * Maps one JSON point record to properties by the keys in @SerializedName.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Only recordId is required; the other fields default to null when constructed directly.
 */
data class DBPointRecord(
    @SerializedName("RecordID") val recordId: Int,
    @SerializedName("Name") val name: String? = null,
    @SerializedName("Description") val description: String? = null,
    @SerializedName("Type") val type: String? = null,
    @SerializedName("Port") val port: Int? = null,
    @SerializedName("Unit") val unit: Int? = null
)
