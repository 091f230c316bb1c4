/*
 * Converts between the domain model and XMP records in both directions. Outbound, a CredHolder
 * becomes a PersonnelRecordWithCardsAndProfiles: card credentials become zero-padded badge14 card
 * assignments, the PIN is length-checked, and door privileges whose externalId carries a profile
 * name become permanent or temporary profile slots. Inbound, access and logbook records become
 * EvtBuilders, with people resolved through the shared AutecXmpApiCache and the database, and
 * texts taken from Messages. Dates use the controller's time zone and the yyyy-MM-dd'T'HH:mm:ss
 * form.
 */
package z9.drivers.autec.xmp

import io.ktor.util.toUpperCasePreservingASCIIRules
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Comparator
import java.util.Date
import java.util.TimeZone
import org.hibernate.Session
import org.joda.time.DateTime
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.IntUniqueComparator
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.access.RestrictionEvaluator
import z9.drivers.autec.xmp.api.om.AccessLogRecord
import z9.drivers.autec.xmp.api.om.AlarmLogbookRecord
import z9.drivers.autec.xmp.api.om.AssignedProfiles
import z9.drivers.autec.xmp.api.om.CardAssignmentRecord
import z9.drivers.autec.xmp.api.om.LogbookRecord
import z9.drivers.autec.xmp.api.om.PermanentProfile
import z9.drivers.autec.xmp.api.om.PersonnelRecord
import z9.drivers.autec.xmp.api.om.PersonnelRecordWithCardsAndProfiles
import z9.drivers.autec.xmp.api.om.TemporaryProfile
import z9.meta.ObjectModel
import z9.om.cred.Cred
import z9.om.cred.CredTechnology
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivType
import z9.om.credholder.CredHolder
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtDevRef
import z9.om.evt.EvtSubCode
import z9.util.NullSafe
import z9.xml.CredHolderRef
import z9.xml.CredRef
import z9.xml.DoorAccessPrivRef
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2AutecXmp::class.java, "z9.drivers.autec.xmp", "Domain2AutecXmp")

// Allowed PIN length range
private const val MAX_PIN = 8
/**
 * A PIN longer than MAX_PIN is dropped, and a shorter one is left-padded with zeros up to MIN_PIN.
 * For example, "12" becomes "0012" and "123456789" becomes null.
 */
private const val MIN_PIN = 4

const val USE_ASSIGNED_PROFILES = true

/**
 * timeZone names the zone used for every date sent to or parsed from the controller. logPrefix
 * starts each of this class's log lines.
 */
class Domain2AutecXmp(val timeZone: String, val logPrefix: String) {

	/**
	 * Builds the full controller image of one holder and needs idNum as persNo. The holder is
	 * skipped with SkipDomainObjectException when no credential converts. A single convertible
	 * credential supplies its own PIN and privileges; with several, the holder's PIN and
	 * holder-level privileges are used instead.
	 */
	fun toPersonnelRecordWithCardsAndProfiles(credHolder: CredHolder): PersonnelRecordWithCardsAndProfiles {
		val persNo = credHolder.idNum ?: throw UnconvertableDomainObjectException("No ID number for ${CredHolderRef(credHolder)}")
		
		val creds = ArrayList<Cred>()
		val cardAssignmentRecords = ArrayList<CardAssignmentRecord>()
		// Each credential converts independently. Skipped ones are dropped silently and
		// unconvertible ones are logged. Only the converted ones count towards the
		// single-credential test.
		for ( cred in credHolder.creds ) {
			try {
				val cardAssignmentRecord = toCardAssignmentRecord(cred)
				creds += cred
				cardAssignmentRecords += cardAssignmentRecord
			}
			catch ( e: SkipDomainObjectException ) {}
			catch ( e: UnconvertableDomainObjectException ) {
				logger.info("${logPrefix}Unable to convert Cred ${CredRef(cred)} for ${CredHolderRef(credHolder)}: ${e.message}")
			}
		}
		if ( creds.isEmpty() ) throw SkipDomainObjectException("No creds for ${CredHolderRef(credHolder)}")
		
		val singleCred = creds.singleOrNull()
		if ( singleCred != null ) {
			logger.info("${logPrefix}${CredHolderRef(credHolder)} has only 1 Cred ${CredRef(singleCred)}")
		} else {
			logger.info("${logPrefix}${CredHolderRef(credHolder)} has multiple creds: ${creds.map { CredRef(it) }}")
		}
		
		val effective = credHolder.effective
		val expires = credHolder.expires
		// DbFacade.getPin for the single credential, otherwise the holder's own PIN.
		var pin = if ( singleCred != null ) DbFacade.getPin(singleCred) else credHolder.pin
		if ( pin != null ) {
			if ( pin.length > MAX_PIN ) {
				logger.warn("${logPrefix}PIN for ${CredHolderRef(credHolder)} has length=${pin.length}, which is too long.  Clearing PIN for this record")
				pin = null
			}
			else {	
				while ( pin!!.length < MIN_PIN ) pin = "0" + pin // Pad to 4 digits
			}
		}
		
		// Same source choice as for the PIN: the lone credential's privilege bindings, or the
		// holder's when there are several.
		val doorAccessPrivs = if ( singleCred != null ) getDoorAccessPrivs(singleCred) else getDoorAccessPrivs(credHolder)
		val permanentProfiles = ArrayList<PermanentProfile>()
		var permanentProfileIndex = 0
		for ( tuple in doorAccessPrivs ) {
			// Bindings with neither an effective nor an expires date become permanent profiles;
			// dated ones are handled in the next loop. Slot numbers are 1-based and advance only
			// on success, so a failed conversion leaves no gap. Three privileges with the second
			// unconvertible yield slots 1 and 2.
			if ( tuple.expires != null || tuple.effective != null ) continue
			try {
				permanentProfiles += PermanentProfile(permanentProfileIndex+1, toProfileName(tuple.doorAccessPriv.externalId) ?: throw UnconvertableDomainObjectException("No profile name for ${DoorAccessPrivRef(tuple.doorAccessPriv)}"))
				permanentProfileIndex++
			} catch ( e: UnconvertableDomainObjectException ) {
				logger.info("${logPrefix}Unable to convert ${DoorAccessPrivRef(tuple.doorAccessPriv)} for ${CredHolderRef(credHolder)}: ${e.message}")
			}
		}
		val temporaryProfiles = ArrayList<TemporaryProfile>()
		var temporaryProfileIndex = 0
		for ( tuple in doorAccessPrivs ) {
			if ( tuple.expires == null && tuple.effective == null ) continue
			// A binding with only one date gets the other filled in: effective defaults to one day
			// before now, and expires to ten years after now.
			val privBindingEffective = tuple.effective ?: DateTime().minusDays(1).toDate()
			val privBindingExpires = tuple.expires ?: DateTime().plusYears(10).toDate()
			try {
				// The third argument is always true. Both dates go through toXmpDateTimeStr in the
				// controller's zone.
				temporaryProfiles += TemporaryProfile(temporaryProfileIndex+1, toProfileName(tuple.doorAccessPriv.externalId) ?: throw UnconvertableDomainObjectException("No profile name for ${DoorAccessPrivRef(tuple.doorAccessPriv)}"), true, toXmpDateTimeStr(privBindingEffective), toXmpDateTimeStr(privBindingExpires))
				temporaryProfileIndex++
			} catch ( e: UnconvertableDomainObjectException ) {
				logger.info("${logPrefix}Unable to convert ${DoorAccessPrivRef(tuple.doorAccessPriv)} for ${CredHolderRef(credHolder)}: ${e.message}")
			}
		}
		
		// The recordId of AssignedProfiles is null here; executeSyncTaskElement_CRED_HOLDER copies
		// in the controller's record id before sending. Enabled holders get a blank obsoleteFlag
		// and disabled ones "1".
		return PersonnelRecordWithCardsAndProfiles(
			personnelRecord = PersonnelRecord(
				persNo = persNo,
				preName = credHolder.first,
				surName = credHolder.last,
				validFrom = if ( effective == null ) null else toXmpDateTimeStr(effective),
				validUntil = if ( expires == null ) null else toXmpDateTimeStr(expires),
				pinCode = pin,
				obsoleteFlag = if ( credHolder.enabled ) " " else "1"
			),
			cardAssignmentRecords = cardAssignmentRecords,
			assignedProfiles = AssignedProfiles(
				null,
				permanentProfiles,
				temporaryProfiles
			)
		)
	}
	
	/**
	 * A door privilege paired with the effective and expires dates of the binding that granted it.
	 * Whether those dates are null decides between a permanent and a temporary profile.
	 */
	data class DoorAccessPrivWithPrivBindingEffectiveExpires(
		val doorAccessPriv: DoorAccessPriv,
		/** May be null */
		val effective: Date?,
		/** May be null */
		val expires: Date?
	)
	
	/**
	 * Collects the door privileges granted to one credential. Bindings or privileges failing the
	 * expiry restriction, non-door privileges and privileges without an externalId are dropped.
	 * The result is sorted, so the slot numbers built from it follow a fixed order.
	 */
	private fun getDoorAccessPrivs(cred: Cred): List<DoorAccessPrivWithPrivBindingEffectiveExpires> {
		val result = ArrayList<DoorAccessPrivWithPrivBindingEffectiveExpires>()
		val now = DateTime()
		for ( pb in DbFacade.getPrivBindings(cred) ) {
			if ( !RestrictionEvaluator.passesExpiresRestriction(now, pb.expires) ) continue
			val priv = pb.priv ?: continue
			if ( priv.privType != PrivType.DOOR ) continue
			// proxySafeCast turns a possibly proxied Priv into a DoorAccessPriv after the privType
			// check.
			val doorAccessPriv = ObjectModel.proxySafeCast(priv,DoorAccessPriv::class.java)
			if ( !RestrictionEvaluator.passesExpiresRestriction(now, doorAccessPriv.expires) ) continue
			val externalId = doorAccessPriv.externalId 
			if ( externalId.isNullOrBlank() ) continue
			result += DoorAccessPrivWithPrivBindingEffectiveExpires(doorAccessPriv, pb.effective, pb.expires)
		}
		result.sortWith(DoorAccessPrivWithPrivBindingEffectiveExpiresComparator())
		return result
	}
	
	/**
	 * Orders by applying IntUniqueComparator to the DoorAccessPrivs, ignoring binding dates. A new
	 * comparator instance is created on each compare.
	 */
	class DoorAccessPrivWithPrivBindingEffectiveExpiresComparator: Comparator<DoorAccessPrivWithPrivBindingEffectiveExpires> {
		override fun compare(o1: DoorAccessPrivWithPrivBindingEffectiveExpires, o2: DoorAccessPrivWithPrivBindingEffectiveExpires): Int {
			return IntUniqueComparator().compare(o1.doorAccessPriv, o2.doorAccessPriv)
		}
	}
	
	/**
	 * Same filtering and ordering as the Cred overload, over the holder's own privilege bindings.
	 */
	private fun getDoorAccessPrivs(credHolder: CredHolder): List<DoorAccessPrivWithPrivBindingEffectiveExpires> {
		val result = ArrayList<DoorAccessPrivWithPrivBindingEffectiveExpires>()
		val now = DateTime()
		for ( pb in credHolder.getPrivBindings() ) {
			if ( !RestrictionEvaluator.passesExpiresRestriction(now, pb.expires) ) continue
			val priv = pb.priv ?: continue
			if ( priv.privType != PrivType.DOOR ) continue
			val doorAccessPriv = ObjectModel.proxySafeCast(priv,DoorAccessPriv::class.java)
			if ( !RestrictionEvaluator.passesExpiresRestriction(now, doorAccessPriv.expires) ) continue
			val externalId = doorAccessPriv.externalId 
			if ( externalId.isNullOrBlank() ) continue
			result += DoorAccessPrivWithPrivBindingEffectiveExpires(doorAccessPriv, pb.effective, pb.expires)
		}
		result.sortWith(DoorAccessPrivWithPrivBindingEffectiveExpiresComparator())
		return result
	}
	
	/** @throws SkipDomainObjectException */
	fun toCardAssignmentRecord(cred: Cred): CardAssignmentRecord {
		// Only door-capable credentials on an AUTEC_XMP card template with a credential number
		// become card records. Expected absences, such as no door privilege type, another
		// technology, or no card or number, throw SkipDomainObjectException. A missing template,
		// holder or idNum, or an over-long number, throws UnconvertableDomainObjectException.
		val allowedPrivTypes = cred.allowedPrivTypes
		if ( !NullSafe.equals(allowedPrivTypes?.door,true) ) throw SkipDomainObjectException("!allowedPrivTypes.door")
		val credTemplate = cred.credTemplate ?: throw UnconvertableDomainObjectException("No CredTemplate")
		val cardPinTemplate = credTemplate.cardPinTemplate ?: throw UnconvertableDomainObjectException("No CardPinTemplate")
		val credTechnology = cardPinTemplate.credTechnology
		if ( credTechnology != CredTechnology.AUTEC_XMP ) throw SkipDomainObjectException("credTechnology: $credTechnology")
		val cardPin = cred.cardPin ?: throw SkipDomainObjectException("no cardPin")
		val credNum = cardPin.credNum ?: throw SkipDomainObjectException("no credNum")

		val credHolder = cred.credHolder ?: throw UnconvertableDomainObjectException("No CredHolder for ${CredRef(cred)}")
		val persNo = credHolder.idNum ?: throw UnconvertableDomainObjectException("No ID number for ${CredRef(cred)} ${CredHolderRef(credHolder)}")
		val effective = cred.effective
		val expires = cred.expires
		// credNumHex picks upper-case hexadecimal digits, otherwise decimal. credNum 255 gives
		// "FF" or "255", padded below to "000000000000FF" or "00000000000255". More than 14 digits
		// is rejected.
		val badge14 = if ( NullSafe.equals(cardPinTemplate.credNumHex,true) ) credNum.toString(16).toUpperCasePreservingASCIIRules() else credNum.toString()
		if ( badge14.length > 14 ) throw UnconvertableDomainObjectException("badge14 length is ${badge14.length}")
		var paddedBadge14 = badge14
		while ( paddedBadge14.length < 14 ) paddedBadge14 = "0" + paddedBadge14
		
		// Positional fields: no recordId, then persNo, the padded badge14 and fixed values. The
		// disabled flag is blank when the credential is enabled and "1" otherwise, and validity
		// dates are sent only when set on the credential.
		return CardAssignmentRecord(
			null,
			persNo,
			paddedBadge14,
			null,
			0,
			0,
			"--------",
			if ( cred.enabled ) " " else "1",
			null,
			if ( effective == null ) null else toXmpDateTimeStr(effective),
			if ( expires == null ) null else toXmpDateTimeStr(expires)
		)
	}
	
	/**
	 * Calendar.MONTH is zero-based, so January, stored as 0, is written as 01. Every field is
	 * zero-padded to the width shown.
	 */
	private fun toXmpDateTimeStr(date: Date): String {
		val cal = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
		cal.time = date
		// 2017-08-03T14:00:00
		return "%04d-%02d-%02dT%02d:%02d:%02d".format(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH),cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND))
	}
	
	/**
	 * Inverse of toXmpDateTimeStr, read in the same configured zone. A fresh SimpleDateFormat per
	 * call avoids sharing that non-thread-safe class, and malformed text throws ParseException.
	 */
	private fun parseXmpDateTimeStr(str: String): Date {
		val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")
		sdf.timeZone = TimeZone.getTimeZone(timeZone)
		return sdf.parse(str)
	}
	
	/**
	 * Recovers the profile name written by AutecXmpDriver.syncAccessProfiles. "7:P1" and ":P1"
	 * both give "P1", and "7:A:B" gives "A:B". Null or colon-free externalIds give null, which
	 * callers turn into UnconvertableDomainObjectException.
	 */
	private fun toProfileName(externalId: String?): String? {
		if ( externalId == null ) return null
		val colon = externalId.indexOf(':')
		if ( colon < 0 ) {
			logger.warn("${logPrefix}No colon in externalId $externalId")
			return null
		}
		val profileName = externalId.substring(colon+1)
		return profileName
	}
	
	/**
	 * Builds an Evt for one access-log entry, tagged "access:" plus entryId, with the timestamp
	 * parsed in the controller's zone. The person is resolved in up to three steps: the number and
	 * name from the log, then the cached PersonnelRecord, then a database CredHolder when exactly
	 * one has that idNum in the account. nowMillis fixes the reference time for the accuracy
	 * check.
	 */
	fun toEvtBuilder(r: AccessLogRecord, dbFacade: DbFacade?, session: Session?, cache: AutecXmpApiCache?, controller: Controller, accountRef: EvtAccountRef?, nowMillis: Long = System.currentTimeMillis()): EvtBuilder? {
		// Only the exact event code "A0" maps to a plain grant. Any other code becomes the
		// EXTERNAL sub-code, with the raw code kept as its id and text.
		val evtCodeAndSubCode = if ( r.event == "A0" ) EvtCodeAndSubCode.DOOR_ACCESS_GRANTED else EvtCodeAndSubCode.DOOR_ACCESS_GRANTED__EXTERNAL
		val b = EvtBuilder(evtCodeAndSubCode)
		b.externalId("access:${r.entryId}")
		b.externalEvtCodeId(r.event)
		if ( b.evt.evtSubCode == EvtSubCode.EXTERNAL ) {
			b.externalSubCodeId(r.event)
			b.externalSubCodeText(r.event)
		}
		b.hwDateTime_CheckAccuracy(DateTime(parseXmpDateTimeStr(r.timestamp)), nowMillis)
		if ( r.persNo.isNotBlank() || r.name.isNotBlank() ) {
			b.evtCredHolderRef(EvtCredHolderRef().apply {
				idNum = r.persNo
				name = r.name
			})
			if ( cache != null ) {
				// Read under the cache's monitor, matching the writers in AutecXmpDriver. A cached
				// record replaces the ref built from the log fields.
				val personnelRecord = synchronized(cache) { cache.personnelRecordByPersNo[r.persNo] }
				if ( personnelRecord != null ) {
					b.evtCredHolderRef(toEvtCredHolderRef(personnelRecord))
				}
			}
			if ( session != null ) {
				// Several matches or none leave the Evt without a linked CredHolder and only log a
				// warning.
				val list = DbFacade.listCredHolderByIdNum(session, r.persNo, accountRef?.unid)
				if ( list.size == 1 ) b.credHolder(list[0])
				else if ( list.size > 0 ) {
					logger.warn("${logPrefix}Multiple CredHolder for persNo ${r.persNo}")
				} else {
					logger.warn("${logPrefix}Unable to find CredHolder for persNo ${r.persNo}")
				}
			}
		}
		// A reader port or name makes the reader the Evt's device and the controller its
		// controller ref. With neither, the controller itself is the device.
		if ( r.portReader.isNotBlank() || !r.readerName.isNullOrBlank() ) {
			val evtDevRef = EvtDevRef()
			evtDevRef.name = if ( r.readerName == null || r.readerName.isBlank() ) portReaderToName(r.portReader) else r.readerName
			b.evtDevRef(evtDevRef)
			b.evtControllerRef(EvtDevRef(controller))
		} else {
			b.dev(controller)
		}
		b.evtAccountRef(accountRef)
		return b
	}
	
	/**
	 * Strips slashes, so "1/2" becomes "READER12".
	 */
	private fun portReaderToName(portReader: String): String {
		return "READER${portReader.replace("/","")}"
	}
	
	/**
	 * Builds an Evt for an alarm or event logbook entry. eventId selects the code, unmapped ids
	 * become EXTERNAL, and the entry's runtime type picks the "alarm:" or "event:" externalId
	 * prefix. optionalText becomes Evt data: raw for unknown-credential denials, a badge6 lookup
	 * for other denials, and a Messages template for everything else.
	 */
	fun toEvtBuilder(r: LogbookRecord, dbFacade: DbFacade?, session: Session?, cache: AutecXmpApiCache?, controller: Controller, accountRef: EvtAccountRef?, nowMillis: Long = System.currentTimeMillis()): EvtBuilder? {
		val evtCodeAndSubCode = when(r.eventId) {
			1 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_FACILITY_CODE
			2 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM
			3 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			4 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			5 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			6 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NOT_EFFECTIVE
			7 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_EXPIRED
			8 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV
			9 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV
			10 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED
			11 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED
			13 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_CONFIRMING_PIN
			14 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_TOO_MANY_CONSECUTIVE_PIN_ERRORS
			15 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					16 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_APB
					17 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					18 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					19 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					20 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_ESCORT_CRED_PRESENTED
					21 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					22 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					23 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					24 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
					25 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			26 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			27 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			28 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			29 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			30 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			31 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			32 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			36 -> EvtCodeAndSubCode.TAMPER
			37 -> EvtCodeAndSubCode.TAMPER_NORMAL
			38 -> EvtCodeAndSubCode.CRED_READER_OFFLINE
			39 -> EvtCodeAndSubCode.CRED_READER_ONLINE
			40 -> EvtCodeAndSubCode.BATTERY_LOW
			41 -> EvtCodeAndSubCode.BATTERY_OK
			46 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			48 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			49 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			50 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			57 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			58 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			59 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			60 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__EXTERNAL
			122 -> EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM
			252 -> EvtCodeAndSubCode.CONTROLLER_STARTUP
			285 -> EvtCodeAndSubCode.CONTROLLER_OFFLINE
			286 -> EvtCodeAndSubCode.CONTROLLER_ONLINE
			289 -> EvtCodeAndSubCode.TAMPER
			290 -> EvtCodeAndSubCode.TAMPER_NORMAL
			else -> EvtCodeAndSubCode.EXTERNAL
		}
		val b = EvtBuilder(evtCodeAndSubCode)
		if ( r is AlarmLogbookRecord ) b.externalId("alarm:${r.entryId}")
		else b.externalId("event:${r.entryId}")
		// External codes take their text from the messages key AutecXmp.EventID.<eventId>. Denials
		// with an external sub-code put the same text on the sub-code instead.
		if ( b.evt.evtCode == EvtCode.EXTERNAL ) {
			b.externalEvtCodeText(Messages.getString("AutecXmp.EventID.${r.eventId}"))
			b.externalEvtCodeId("${r.eventId}")
		}
		else if ( b.evt.evtCode == EvtCode.DOOR_ACCESS_DENIED && b.evt.evtSubCode == EvtSubCode.EXTERNAL ) {
			b.externalSubCodeText(Messages.getString("AutecXmp.EventID.${r.eventId}"))
			b.externalSubCodeId("${r.eventId}")
		}
		b.hwDateTime_CheckAccuracy(DateTime(parseXmpDateTimeStr(r.timestamp)), nowMillis)
		b.evtAccountRef(accountRef)
		// A non-blank pointName names a separate device under the controller; otherwise the
		// controller is the device.
		if ( r.pointName.isNotBlank() ) {
			val evtDevRef = EvtDevRef()
			evtDevRef.name = r.pointName
			b.evtDevRef(evtDevRef)
			b.evtControllerRef(EvtDevRef(controller))
		} else {
			b.dev(controller)
		}
		if ( evtCodeAndSubCode == EvtCodeAndSubCode.DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM ) b.data(r.optionalText.trim())
		else if ( r.optionalText.isNotBlank() ) {
			if ( b.evt.evtCode == EvtCode.DOOR_ACCESS_DENIED ) {
				// Only the first six characters serve as badge6: "123456789" gives "123456",
				// "123456" stays as it is, and anything shorter gives no lookup. When there is no
				// badge6, no cache or no cached person, the trimmed text is stored as data
				// instead.
				val badge6 = if ( r.optionalText.length > 6 ) r.optionalText.substring(0,6) else if ( r.optionalText.length == 6 ) r.optionalText else null
				var personnelRecord: PersonnelRecord? = null
				if ( badge6 != null && cache != null) {
					personnelRecord = synchronized(cache) { cache.personnelRecordByBadge6[badge6] }
					if ( personnelRecord == null ) b.data(r.optionalText.trim())
					else {
						b.evtCredHolderRef(toEvtCredHolderRef(personnelRecord))
						// The database CredHolder is linked only when exactly one matches persNo
						// in the account.
						if ( session != null && personnelRecord.persNo != null ) {
							val list = DbFacade.listCredHolderByIdNum(session, personnelRecord.persNo, accountRef?.unid)
							if ( list.size == 1 ) b.credHolder(list[0])
							else if ( list.size > 0 ) {
								logger.warn("${logPrefix}Multiple CredHolder for persNo ${personnelRecord.persNo}")
							} else {
								logger.warn("${logPrefix}Unable to find CredHolder for persNo ${personnelRecord.persNo}")
							}
						}
					}
				} else b.data(r.optionalText.trim())
			} else {
				// Key AutecXmp.EventID.<eventId>.data. A template starting with '!' means the
				// trimmed raw text is used; otherwise applyDataTemplate fills the template.
				val dataTemplate = Messages.getString("AutecXmp.EventID.${r.eventId}.data")
				b.data(if ( dataTemplate.startsWith('!') ) r.optionalText.trim() else applyDataTemplate(r.optionalText, dataTemplate))
			}
		}
		return b
	}
	
	/**
	 * Copies persNo, shortName, preName and surName into an EvtCredHolderRef, without any database
	 * lookup.
	 */
	fun toEvtCredHolderRef(personnelRecord: PersonnelRecord): EvtCredHolderRef {
		val evtCredHolderRef = EvtCredHolderRef()
		evtCredHolderRef.idNum = personnelRecord.persNo
		evtCredHolderRef.name = personnelRecord.shortName
		evtCredHolderRef.first = personnelRecord.preName
		evtCredHolderRef.last = personnelRecord.surName
		return evtCredHolderRef
	}
	
	/**
	 * Replaces each run of '~' in the template with the same number of characters taken from optionalText, trimmed.
	 * Other template characters are copied unchanged.
	 */
	fun applyDataTemplate(optionalText: String, template: String): String {
		// Template "Door ~~~ zone ~~" with text "12345" gives "Door 123 zone 45". With "1", the
		// first run takes what is left and the second gets nothing, giving "Door 1 zone ". Text
		// beyond the last run is discarded.
		var i = 0
		val sb = StringBuilder()
		var remaining = optionalText
		while ( i < template.length ) {
			if ( template[i] == '~' ) {
				val begin = i
				while ( i < template.length && template[i] == '~' ) i++
				val len = i - begin
				// Take len chars from remaining
				val token = if ( remaining.length >= len ) { remaining.substring(0,len) to remaining.substring(len) } else remaining to ""
				sb.append(token.first.trim())
				remaining = token.second
			} else {
				sb.append(template[i])
				i++
			}
		}
		return sb.toString()
	}
}
