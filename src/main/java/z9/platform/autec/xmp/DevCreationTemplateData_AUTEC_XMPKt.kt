package z9.platform.autec.xmp

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

internal val logger: Logger = LogManager.getLogger(DevCreationTemplateData_AUTEC_XMP::class.java)

/**
 * Whether a CredTemplate is created along with a missing DataFormat/DataLayout.
 */
const val AUTO_CREATE_CRED_TEMPLATE: Boolean = true
