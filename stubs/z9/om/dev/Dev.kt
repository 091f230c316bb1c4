// Stand-in for the Z9 platform's device model (the host program): Dev and its enums.
package z9.om.dev

import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.MappedSuperclass

@MappedSuperclass
abstract class Dev {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    var name: String? = null
}

enum class DevPlatform { AUTEC_XMP }

enum class DevSubType { IO_CONTROLLER_INTEGRATION }

enum class DevUse { IO_CONTROLLER_SECONDARY }

enum class DevMod(val devSubType: DevSubType) { IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION(DevSubType.IO_CONTROLLER_INTEGRATION) }
