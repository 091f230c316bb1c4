package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Alarm logbook record.
 */
data class AlarmLogbookRecord(
	@SerializedName("EntryID")
	override val entryId: Int,
	@SerializedName("Record")
	override val record: Int,
	@SerializedName("Offset")
	override val offset: Int,
	@SerializedName("NextRecord")
	override val nextRecord: Int,
	@SerializedName("NextOffset")
	override val nextOffset: Int?,
	@SerializedName("Site")
	override val site: Int,
	@SerializedName("EntryDateTime")
	override val timestamp: String,
	@SerializedName("AdditionalFriendlyAlarmTexts")
	override val additionalTexts: List<String>,
	@SerializedName("AlarmAction")
	override val alarmAction: String?,
	@SerializedName("AlarmComment")
	override val alarmComment: String?,
	@SerializedName("Offline")
	override val offline: Boolean,
	@SerializedName("AlarmState")
	override val alarmState: Int,
	@SerializedName("AlarmType")
	override val alarmType: Int,
	@SerializedName("AlarmAcknowledged")
	override val alarmAcknowledged: Boolean,
	@SerializedName("Priority")
	override val priority: Int,
	@SerializedName("Category")
	override val category: String?,
	@SerializedName("EngineeringUnit")
	override val engineeringUnit: Int,
	@SerializedName("EventID")
	override val eventId: Int,
	@SerializedName("AlarmTextID")
	override val alarmTextId: Int,
	@SerializedName("PointName")
	override val pointName: String,
	@SerializedName("PointDescription")
	override val pointDescription: String,
	@SerializedName("OptionalText")
	override val optionalText: String,
	@SerializedName("FriendlyAlarmText")
	val friendlyAlarmText: String
) : LogbookRecord
