// Stand-in for the Z9 platform's EvtBuilder (the host program): fills an Evt.
package z9.db

import java.util.Date
import org.joda.time.DateTime
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtDevRef

class EvtBuilder(evtCodeAndSubCode: EvtCodeAndSubCode) {
    val evt = Evt().apply {
        evtCode = evtCodeAndSubCode.evtCode
        evtSubCode = evtCodeAndSubCode.evtSubCode
    }

    constructor(evtCode: EvtCode) : this(EvtCodeAndSubCode.valueOf(evtCode.name))

    fun externalId(externalId: String) { evt.externalId = externalId }
    fun externalEvtCodeId(id: String) { evt.externalEvtCodeId = id }
    fun externalEvtCodeText(text: String) { evt.externalEvtCodeText = text }
    fun externalSubCodeId(id: String) { evt.externalSubCodeId = id }
    fun externalSubCodeText(text: String) { evt.externalSubCodeText = text }
    fun data(data: String) { evt.data = data }
    fun credHolder(credHolder: CredHolder) { evt.credHolderUnid = credHolder.unid }
    fun evtDevRef(ref: EvtDevRef) { evt.devName = ref.name }
    fun evtControllerRef(ref: EvtDevRef) { evt.controllerUnid = ref.unid }
    fun evtAccountRef(ref: EvtAccountRef?) { evt.accountUnid = ref?.unid }

    fun evtCredHolderRef(ref: EvtCredHolderRef) {
        evt.credHolderIdNum = ref.idNum
        evt.credHolderName = ref.name ?: listOfNotNull(ref.first, ref.last).joinToString(" ")
    }

    fun dev(dev: Dev) {
        evt.devName = dev.name
        evt.controllerUnid = dev.unid
    }

    /** Keeps the device's time; the event's time is that, or now when the device's clock is ahead. */
    fun hwDateTime_CheckAccuracy(hwDateTime: DateTime, nowMillis: Long) {
        evt.hwDateTime = hwDateTime.toDate()
        evt.dateTime = Date(minOf(hwDateTime.millis, nowMillis))
    }
}
