// Stand-in for the Z9 platform's device creation template API (the host program).
package z9.om.api

import org.hibernate.Session
import z9.om.dev.types.Controller

enum class DevCreationTemplateType { IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION, IO_CONTROLLER_OTHER }

/** Parameters a user gives a creation template; this one carries none but its type. */
class DevCreationTemplateParams(val type: DevCreationTemplateType) {
    fun applyTo(controller: Controller, session: Session) {
        controller.devConfig.devCreationTemplateType = type
    }
}
