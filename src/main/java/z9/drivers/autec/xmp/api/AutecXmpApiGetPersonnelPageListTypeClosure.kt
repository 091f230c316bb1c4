/*
 * Gson type token that keeps the List<PersonnelRecord> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.PersonnelRecord

class AutecXmpApiGetPersonnelPageListTypeClosure internal constructor(): TypeToken<List<PersonnelRecord>>()
