/*
 * Carries a record identifier with ten optional text fields, which Gson binds to the JSON keys
 * RecordID and Field1 through Field10.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Each field defaults to null, so a caller can build one from recordId alone and set only the
 * fields it needs.
 */
data class ExtendedPersonnelRecord(
    @SerializedName("RecordID") val recordId: Int?,
    @SerializedName("Field1") val field1: String? = null,
    @SerializedName("Field2") val field2: String? = null,
    @SerializedName("Field3") val field3: String? = null,
    @SerializedName("Field4") val field4: String? = null,
    @SerializedName("Field5") val field5: String? = null,
    @SerializedName("Field6") val field6: String? = null,
    @SerializedName("Field7") val field7: String? = null,
    @SerializedName("Field8") val field8: String? = null,
    @SerializedName("Field9") val field9: String? = null,
    @SerializedName("Field10") val field10: String? = null,
)
