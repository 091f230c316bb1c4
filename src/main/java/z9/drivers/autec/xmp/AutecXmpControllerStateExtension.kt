/*
 * Holds optional version and Babylon info for a controller; both stay null until set.
 */
package z9.drivers.autec.xmp

import z9.drivers.autec.xmp.api.om.BabylonInfo
import z9.drivers.autec.xmp.api.om.VersionInfo

class AutecXmpControllerStateExtension {
    var versionInfo: VersionInfo? = null
    var babylonInfo: BabylonInfo? = null
}
