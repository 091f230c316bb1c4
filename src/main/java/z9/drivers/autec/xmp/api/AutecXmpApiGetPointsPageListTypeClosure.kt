/*
 * Gson type token that keeps the List<DBPointRecord> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.DBPointRecord

class AutecXmpApiGetPointsPageListTypeClosure internal constructor(): TypeToken<List<DBPointRecord>>()
