/*
 * Holds an access profile and its time zones, mapped from JSON through the Gson SerializedName
 * keys.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Only timeZones is non-null in Kotlin, yet Gson can still leave it null when the key is absent.
 */
data class AccessProfileHeader(

    @SerializedName(value = "RecordID")
    val recordId: Int?,

    @SerializedName(value = "ProfileName")
    val profileName: String?,

    @SerializedName(value = "Description")
    val description: String?,

    @SerializedName(value = "Attendant")
    val attendant: String?,

    @SerializedName(value = "TimeZones")
    val timeZones: List<AccessProfileTimeZone>

)
