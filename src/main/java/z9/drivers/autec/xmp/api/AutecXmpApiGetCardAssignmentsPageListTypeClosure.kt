/*
 * Gson type token that keeps the List<CardAssignmentRecord> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.CardAssignmentRecord

class AutecXmpApiGetCardAssignmentsPageListTypeClosure internal constructor(): TypeToken<List<CardAssignmentRecord>>()
