/*
 * Gson type token for a person's List<CardAssignmentRecord>, keeping the element type past
 * erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.CardAssignmentRecord

class AutecXmpApiGetCardAssignmentsByPersNoListTypeClosure internal constructor(): TypeToken<List<CardAssignmentRecord>>()
