/*
 * Gson type token that keeps the List<AlarmLogbookRecord> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.AlarmLogbookRecord

class AutecXmpApiGetAlarmLogPageListTypeClosure internal constructor(): TypeToken<List<AlarmLogbookRecord>>()
