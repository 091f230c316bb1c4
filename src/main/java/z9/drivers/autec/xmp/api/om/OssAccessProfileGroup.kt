/*
 * Holds one group entry of an access profile; its fields are non-null primitives, so Gson leaves a
 * missing key as zero or false.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

data class OssAccessProfileGroup(
    @SerializedName("SiteID") val siteId: Int,
    @SerializedName("GroupID") val groupId: Int,
    @SerializedName("Schedule") val schedule: Int,
    @SerializedName("ToggleFlag") val toggleFlag: Boolean,
    @SerializedName("UnlockFlag") val unlockFlag: Boolean
)
