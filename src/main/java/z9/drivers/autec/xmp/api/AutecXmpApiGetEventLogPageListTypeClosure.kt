/*
 * Gson type token that keeps the List<EventLogbookRecord> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.EventLogbookRecord

class AutecXmpApiGetEventLogPageListTypeClosure internal constructor(): TypeToken<List<EventLogbookRecord>>()
