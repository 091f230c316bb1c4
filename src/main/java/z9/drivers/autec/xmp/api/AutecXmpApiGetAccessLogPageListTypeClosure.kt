/*
 * Gson type token that keeps the List<AccessLogRecord> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.AccessLogRecord

class AutecXmpApiGetAccessLogPageListTypeClosure internal constructor() : TypeToken<List<AccessLogRecord>>()
