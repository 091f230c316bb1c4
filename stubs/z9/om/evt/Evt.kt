// Stand-in for the Z9 platform's events (the host program): Evt is a Hibernate entity; codes and refs as the drivers use them.
package z9.om.evt

import java.util.Date
import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import z9.om.dev.Dev

enum class EvtCode {
    DOOR_ACCESS_GRANTED, DOOR_ACCESS_DENIED, TAMPER, TAMPER_NORMAL, CRED_READER_OFFLINE, CRED_READER_ONLINE,
    BATTERY_LOW, BATTERY_OK, CONTROLLER_STARTUP, CONTROLLER_OFFLINE, CONTROLLER_ONLINE, EXTERNAL
}

enum class EvtSubCode {
    EXTERNAL, ACCESS_DENIED_INCORRECT_FACILITY_CODE, ACCESS_DENIED_UNKNOWN_CRED_NUM, ACCESS_DENIED_NOT_EFFECTIVE,
    ACCESS_DENIED_EXPIRED, ACCESS_DENIED_NO_PRIV, ACCESS_DENIED_OUTSIDE_SCHED, ACCESS_DENIED_INCORRECT_CONFIRMING_PIN,
    ACCESS_DENIED_TOO_MANY_CONSECUTIVE_PIN_ERRORS, ACCESS_DENIED_APB, ACCESS_DENIED_NO_ESCORT_CRED_PRESENTED
}

/** A code and its optional sub code, named CODE__SUBCODE. */
enum class EvtCodeAndSubCode {
    DOOR_ACCESS_GRANTED, DOOR_ACCESS_GRANTED__EXTERNAL, DOOR_ACCESS_DENIED__EXTERNAL,
    DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_FACILITY_CODE, DOOR_ACCESS_DENIED__ACCESS_DENIED_UNKNOWN_CRED_NUM,
    DOOR_ACCESS_DENIED__ACCESS_DENIED_NOT_EFFECTIVE, DOOR_ACCESS_DENIED__ACCESS_DENIED_EXPIRED,
    DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_PRIV, DOOR_ACCESS_DENIED__ACCESS_DENIED_OUTSIDE_SCHED,
    DOOR_ACCESS_DENIED__ACCESS_DENIED_INCORRECT_CONFIRMING_PIN, DOOR_ACCESS_DENIED__ACCESS_DENIED_TOO_MANY_CONSECUTIVE_PIN_ERRORS,
    DOOR_ACCESS_DENIED__ACCESS_DENIED_APB, DOOR_ACCESS_DENIED__ACCESS_DENIED_NO_ESCORT_CRED_PRESENTED,
    TAMPER, TAMPER_NORMAL, CRED_READER_OFFLINE, CRED_READER_ONLINE, BATTERY_LOW, BATTERY_OK,
    CONTROLLER_STARTUP, CONTROLLER_OFFLINE, CONTROLLER_ONLINE, EXTERNAL;

    val evtCode = EvtCode.valueOf(name.substringBefore("__"))
    val evtSubCode = if (name.contains("__")) EvtSubCode.valueOf(name.substringAfter("__")) else null
}

@Entity
class Evt {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    @Enumerated(EnumType.STRING) var evtCode: EvtCode? = null
    @Enumerated(EnumType.STRING) var evtSubCode: EvtSubCode? = null
    var externalId: String? = null
    var externalEvtCodeId: String? = null
    var externalEvtCodeText: String? = null
    var externalSubCodeId: String? = null
    var externalSubCodeText: String? = null
    var hwDateTime: Date? = null
    var dateTime: Date? = null
    @Column(length = 1024) var data: String? = null
    var credHolderUnid: Int? = null
    var credHolderIdNum: String? = null
    var credHolderName: String? = null
    var devName: String? = null
    var controllerUnid: Int? = null
    var accountUnid: Int? = null

    val evtAccountRef get() = accountUnid?.let { EvtAccountRef(it) }
}

class EvtAccountRef(val unid: Int?)

class EvtCredHolderRef {
    var idNum: String? = null
    var name: String? = null
    var first: String? = null
    var last: String? = null
}

class EvtDevRef() {
    var unid: Int? = null
    var name: String? = null

    constructor(dev: Dev) : this() {
        unid = dev.unid
        name = dev.name
    }
}
