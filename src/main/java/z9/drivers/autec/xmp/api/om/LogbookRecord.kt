/*
 * Declares read-only properties for one logbook entry: numeric identifiers and positions, a
 * timestamp string, alarm state fields, texts and point details, with four of them nullable.
 */
package z9.drivers.autec.xmp.api.om

interface LogbookRecord {
    val entryId: Int

    val record: Int

    val offset: Int

    val nextRecord: Int

    /**
     * Nullable, unlike nextRecord, so an implementation can leave the next offset unset.
     */
    val nextOffset: Int?

    val site: Int

    val timestamp: String

    val additionalTexts: List<String>

    val alarmAction: String?

    val alarmComment: String?

    val offline: Boolean

    val alarmState: Int

    val alarmType: Int

    val alarmAcknowledged: Boolean

    val priority: Int

    val category: String?

    val engineeringUnit: Int

    val eventId: Int

    val alarmTextId: Int

    val pointName: String

    val pointDescription: String

    val optionalText: String
}
