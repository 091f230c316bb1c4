/*
 * Describes the AUTEC_XMP device platform; the description is built once in the companion object,
 * and every getInstance call returns that same object.
 */
package z9.platform.autec.xmp

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class AutecXmpDevPlatformInfoHolder : DevPlatformInfoHolder
{
    companion object
    {
        // Pairs the single Babylon integration template type with its factory class; supporting
        // another template type takes another add before build.
        private val INSTANCE = DevPlatformInfoBuilder(DevPlatform.AUTEC_XMP)
            .add(
                DevCreationTemplateType.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION,
                DevCreationTemplateData_AUTEC_XMP.Factory::class.java
            )
            .build()
    }

    override fun getInstance(): DevPlatformInfo
    {
        return INSTANCE
    }
}
