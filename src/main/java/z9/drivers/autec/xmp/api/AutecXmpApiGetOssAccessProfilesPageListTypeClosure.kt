/*
 * Gson type token that keeps the List<OssAccessProfile> element type past erasure.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.reflect.TypeToken

import z9.drivers.autec.xmp.api.om.OssAccessProfile

class AutecXmpApiGetOssAccessProfilesPageListTypeClosure internal constructor() : TypeToken<List<OssAccessProfile>>()
