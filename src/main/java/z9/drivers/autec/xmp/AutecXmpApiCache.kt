/*
 * Keeps two insertion-ordered maps of personnel records, one keyed by persNo and one by badge6.
 */
package z9.drivers.autec.xmp

import z9.drivers.autec.xmp.api.om.PersonnelRecord

class AutecXmpApiCache(logPrefix: String) {
    val personnelRecordByPersNo: MutableMap<String, PersonnelRecord> = LinkedHashMap()
    val personnelRecordByBadge6: MutableMap<String, PersonnelRecord> = LinkedHashMap()
}
