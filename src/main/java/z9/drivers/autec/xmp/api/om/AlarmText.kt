package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Alarm text entry.
 */
data class AlarmText(
	@SerializedName("EventID")
	val eventID: Int,
	@SerializedName("Alarm")
	val alarm: String,
	@SerializedName("Message")
	val message: String
)
