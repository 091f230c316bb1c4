/*
 * Unit tests of Domain2AutecXmp, which turns platform cred holders, creds and priv bindings into
 * controller records, and controller logbook records into Evt builders. The cred fixture defaults
 * to card 123456 with PIN "42", door privs allowed and the XMP cred template; its change lambda
 * alters one field after these defaults are set. The holder fixture links each cred back to itself
 * and adds the given priv bindings. Logbook records are the first entries of the example
 * controller data, parsed with the API's own Gson, and tests vary them with copy.
 */
package z9.drivers.autec.xmp

import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.brand.autec.xmp.AutecXmpCredTemplates
import z9.brand.autec.xmp.AutecXmpDataFormats
import z9.db.commondata.CommonDataLayouts
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.autec.xmp.api.om.AccessLogRecord
import z9.drivers.autec.xmp.api.om.AutecXmpJson
import z9.drivers.autec.xmp.api.om.EventLogbookRecord
import z9.om.cred.AllowedPrivTypes
import z9.om.cred.CardPin
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.types.Controller
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode

class Domain2AutecXmpTest {
    /**
     * The expected validUntil in the profile test is formatted in UTC to match the first argument.
     */
    private val d2a = Domain2AutecXmp("UTC", "")
    private val controller = Controller().apply { unid = 7; name = "XMP" }
    /**
     * One day in milliseconds, 86,400,000, used to place binding dates one day after or before
     * now.
     */
    private val day = 24 * 3600 * 1000L

    private fun cred(credNum: Long = 123456, pin: String? = "42", change: Cred.() -> Unit = {}) = Cred().apply {
        unid = 1
        cardPin = CardPin().also { it.credNum = credNum; it.pin = pin }
        allowedPrivTypes = AllowedPrivTypes().also { it.door = true }
        // The XMP cred template, built from the common data layout of the one XMP data format.
        credTemplate = AutecXmpCredTemplates.AUTEC_XMP(CommonDataLayouts.forDataFormat(AutecXmpDataFormats.ALL().single()))
        change()
    }

    private fun holder(vararg creds: Cred, bindings: List<PrivBinding> = emptyList()) = CredHolder().apply {
        unid = 1
        idNum = "1001"
        creds.forEach { it.credHolder = this; this.creds += it }
        (getPrivBindings() as MutableList<PrivBinding>) += bindings
    }

    private fun binding(unid: Int, externalId: String, effective: Date? = null, expires: Date? = null) = PrivBinding().apply {
        priv = DoorAccessPriv().also { it.unid = unid; it.externalId = externalId }
        this.effective = effective
        this.expires = expires
    }

    private fun <T> record(section: String, clazz: Class<T>): T = AutecXmpJson.buildGson().fromJson(exampleData().getAsJsonArray(section)[0], clazz)

    @Test
    fun `pads the PIN to 4 digits and clears one over 8`() {
        // "42" is padded with leading zeros to four digits, giving "0042".
        assertEquals("0042", d2a.toPersonnelRecordWithCardsAndProfiles(holder(cred())).personnelRecord.pinCode)
        // A nine-digit PIN is longer than eight digits, so the record gets no PIN instead of an
        // error.
        assertNull(d2a.toPersonnelRecordWithCardsAndProfiles(holder(cred(pin = "123456789"))).personnelRecord.pinCode)
    }

    @Test
    fun `writes the card number as a 14-digit Badge14, in hex where the template says so, and refuses a longer one`() {
        // 123456 has six digits, so eight zeros pad it to 14.
        assertEquals("00000000123456", d2a.toCardAssignmentRecord(holder(cred()).creds[0]).badge14)
        // With credNumHex set, 255 is written as FF and padded to 14 characters.
        assertEquals("000000000000FF", d2a.toCardAssignmentRecord(holder(cred(255) { credTemplate!!.cardPinTemplate!!.credNumHex = true }).creds[0]).badge14)
        // 10^14 has 15 digits and can't fit into 14, so the cred is refused instead of cut short.
        assertThrows<UnconvertableDomainObjectException> { d2a.toCardAssignmentRecord(holder(cred(100_000_000_000_000)).creds[0]) }
    }

    @Test
    fun `skips creds without door privs or of another technology, and a holder without creds`() {
        // A cred without door privs is skipped, not refused, so the rest of its holder can still
        // be converted.
        assertThrows<SkipDomainObjectException> { d2a.toCardAssignmentRecord(holder(cred { allowedPrivTypes!!.door = false }).creds[0]) }
        assertThrows<SkipDomainObjectException> { d2a.toCardAssignmentRecord(holder(cred { credTemplate!!.cardPinTemplate!!.credTechnology = CredTechnology.WIEGAND }).creds[0]) }
        // Within a holder, only the XMP cred becomes a card assignment; the WIEGAND one is left
        // out without failing the holder.
        val converted = d2a.toPersonnelRecordWithCardsAndProfiles(holder(cred(), cred(654321) { credTemplate!!.cardPinTemplate!!.credTechnology = CredTechnology.WIEGAND }))
        assertEquals(listOf("00000000123456"), converted.cardAssignmentRecords.map { it.badge14 })
        // A holder whose only cred is skipped has nothing to send, so the whole holder is skipped.
        assertThrows<SkipDomainObjectException> { d2a.toPersonnelRecordWithCardsAndProfiles(holder(cred { allowedPrivTypes = null })) }
    }

    @Test
    fun `assigns permanent and temporary profiles from the priv binding dates`() {
        val now = System.currentTimeMillis()
        // LAB expires tomorrow, OFFICE has no dates, NOCOLON has no colon in its externalId and
        // GONE expired yesterday.
        val profiles = d2a.toPersonnelRecordWithCardsAndProfiles(holder(cred(), bindings = listOf(
            binding(4, "1:LAB", expires = Date(now + day)), binding(1, "1:OFFICE"), binding(2, "NOCOLON"),
            binding(3, "1:GONE", expires = Date(now - day))))).assignedProfiles
        // Only OFFICE, with no end date, becomes a permanent profile; NOCOLON and the expired GONE
        // are dropped.
        assertEquals(listOf(1 to "OFFICE"), profiles.permanent.map { it.index to it.profileName })
        assertEquals(listOf("LAB"), profiles.temporary.map { it.profileName })
        // validUntil is the expiry written in UTC as date, 'T' and time of day to the second.
        assertEquals(String.format("%tFT%<tT", java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC")).apply { timeInMillis = now + day }), profiles.temporary[0].validUntil)
    }

    @Test
    fun `maps access log entries, A0 as granted and others granted with their code`() {
        val entry = record("AccessLog", AccessLogRecord::class.java)
        // Only the record and the Controller are given; the Controller is what device fields fall
        // back to.
        val granted = d2a.toEvtBuilder(entry, null, null, null, controller, null)!!.evt
        assertEquals(EvtCode.DOOR_ACCESS_GRANTED to null, granted.evtCode to granted.evtSubCode)
        assertEquals("Front door" to "2001", granted.devName to granted.credHolderIdNum)
        // With readerName null, devName becomes "READER11"; an empty PersNo leaves credHolderIdNum
        // null.
        val other = d2a.toEvtBuilder(entry.copy(event = "A7", readerName = null, persNo = "", name = ""), null, null, null, controller, null)!!.evt
        assertEquals(listOf(EvtSubCode.EXTERNAL, "A7", "READER11", null), listOf(other.evtSubCode, other.externalSubCodeText, other.devName, other.credHolderIdNum))
        // With no reader at all, the Evt is placed on the Controller itself, under its name and
        // unid.
        val atController = d2a.toEvtBuilder(entry.copy(portReader = "", readerName = ""), null, null, null, controller, null)!!.evt
        assertEquals("XMP" to 7, atController.devName to atController.controllerUnid)
    }

    @Test
    fun `maps logbook event IDs to codes, texts and data`() {
        val entry = record("EventLog", EventLogbookRecord::class.java)
        // The default OptionalText " 12 " is trimmed to "12" in the Evt's data.
        fun evt(eventId: Int, optionalText: String = " 12 ") = d2a.toEvtBuilder(entry.copy(eventId = eventId, optionalText = optionalText), null, null, null, controller, null)!!.evt
        evt(2).let { assertEquals(listOf(EvtCode.DOOR_ACCESS_DENIED, EvtSubCode.ACCESS_DENIED_UNKNOWN_CRED_NUM, "12"), listOf(it.evtCode, it.evtSubCode, it.data)) }
        evt(3).let { assertEquals(listOf(EvtSubCode.EXTERNAL, "3", "Access denied (XMP event 3)", "12"), listOf(it.evtSubCode, it.externalSubCodeId, it.externalSubCodeText, it.data)) }
        // An event ID with no mapping gives an EXTERNAL Evt code, with a placeholder text built
        // from the ID.
        evt(999).let { assertEquals(listOf(EvtCode.EXTERNAL, "999", "!AutecXmp.EventID.999!", "12"), listOf(it.evtCode, it.externalEvtCodeId, it.externalEvtCodeText, it.data)) }
        // An empty OptionalText leaves the data null, not an empty string.
        evt(36, "").let { assertEquals(EvtCode.TAMPER to null, it.evtCode to it.data) }
    }

    @Test
    fun `applies a data template`() {
        // Each "~" takes the next data character and spaces are dropped: A, B, "-", then the space
        // is used up and dropped, then 1, 2, 3.
        assertEquals("AB-123", d2a.applyDataTemplate("AB 123", "~~-~~~~"))
        // The leading space uses up the first "~", so "X" fills the second and "12" follows the
        // colon; skipping spaces instead would give "X1:2".
        assertEquals("X:12", d2a.applyDataTemplate(" X12", "~~:~~"))
        // With no data the tildes produce nothing, while the literal characters are kept.
        assertEquals("[]", d2a.applyDataTemplate("", "[~~]"))
    }
}
