/*
 * Holds one time zone of an access profile, keyed by timeZoneId; description and attendant may be
 * null.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class AccessProfileTimeZone(

    @SerializedName(value = "TimeZoneID")
    val timeZoneId: Int,

    @SerializedName(value = "Description")
    val description: String?,

    @SerializedName(value = "Attendant")
    val attendant: String?

)
