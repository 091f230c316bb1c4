/*
 * Gson type token that keeps the List<AccessProfileHeader> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.AccessProfileHeader

class AutecXmpApiGetAllAccessProfilesListTypeClosure internal constructor() : TypeToken<List<AccessProfileHeader>>()
