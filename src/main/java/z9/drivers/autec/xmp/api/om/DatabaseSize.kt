/*
 * Reports database capacity from JSON as maximum, used and free counts.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class DatabaseSize(
    @SerializedName("Maximum") val maximum: Int,
    @SerializedName("Used") val used: Int,
    @SerializedName("Free") val free: Int
)
