package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Assigned profiles.
 */
data class AssignedProfiles(
	@SerializedName("RecordID")
	val recordId: Int? = null,
	@SerializedName("Profiles")
	val permanent: List<PermanentProfile> = emptyList(),
	@SerializedName("TempProfiles")
	val temporary: List<TemporaryProfile> = emptyList()
)
