/*
 * Holds one access log entry as read from JSON with Gson. Each property takes its key from its
 * SerializedName, so some properties are named apart from their keys: event comes from SetType,
 * timestamp from EntryDateTime, and attendantCode from the key spelled AttandendCode.
 */
package z9.drivers.autec.xmp.api.om

import com.google.gson.annotations.SerializedName

/**
 * Only nextOffset, readerName and readerDescription are nullable. Gson fills fields by reflection
 * without enforcing Kotlin's non-null types, so a missing key can still leave any other field
 * null. The timestamp is kept as its raw string.
 */
data class AccessLogRecord(

    @SerializedName(value = "EntryID")
    val entryId: Int,

    @SerializedName(value = "Record")
    val record: Int,

    @SerializedName(value = "Offset")
    val offset: Int,

    @SerializedName(value = "NextRecord")
    val nextRecord: Int,

    @SerializedName(value = "NextOffset")
    val nextOffset: Int?,

    @SerializedName(value = "Site")
    val site: Int,

    @SerializedName(value = "EntryDateTime")
    val timestamp: String,

    @SerializedName(value = "PortReader")
    val portReader: String,

    @SerializedName(value = "Offline")
    val offline: Boolean,

    @SerializedName(value = "Port")
    val port: Int,

    @SerializedName(value = "Reader")
    val reader: Int,

    @SerializedName(value = "ReaderName")
    val readerName: String?,

    @SerializedName(value = "ReaderDescription")
    val readerDescription: String?,

    @SerializedName(value = "SetType")
    val event: String,

    @SerializedName(value = "RecordIDOfPerson")
    val recordIdOfPerson: Int,

    @SerializedName(value = "RoomNumber")
    val roomNumber: Int,

    @SerializedName(value = "RoomName")
    val roomName: String,

    @SerializedName(value = "Category")
    val category: String,

    @SerializedName(value = "AttandendCode")
    val attendantCode: String,

    @SerializedName(value = "Badge6")
    val badge6: String,

    @SerializedName(value = "PersNo")
    val persNo: String,

    @SerializedName(value = "Name")
    val name: String,

    @SerializedName(value = "AdditionalText")
    val additionalText: String

)
