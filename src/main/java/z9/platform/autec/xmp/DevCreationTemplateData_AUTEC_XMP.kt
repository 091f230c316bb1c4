/*
 * Builds the objects needed to add an AUTEC XMP integration controller under a parent device. For
 * each standard AUTEC XMP data format that has no credential template with its tag, it queues the
 * format, a matching data layout and a credential template. It then queues one configured
 * Controller last. The nested Factory creates instances, and generateData accepts only the Babylon
 * integration template type.
 */
package z9.platform.autec.xmp

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone

import z9.brand.autec.xmp.AutecXmpCredTemplates
import z9.brand.autec.xmp.AutecXmpDataFormats
import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.commondata.CommonDataLayouts
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.db.importexport.demodata.DevNamer
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.presentation.StringFormatter

/**
 * Used only to log each data format for which no existing credential template was found.
 */
internal val logger: Logger = LogManager.getLogger(DevCreationTemplateData_AUTEC_XMP::class.java)

/**
 * Whether a CredTemplate is created along with a missing DataFormat/DataLayout.
 */
const val AUTO_CREATE_CRED_TEMPLATE: Boolean = true

/**
 * Constructor arguments other than dataLayouts go to the base class, which supplies the
 * devCreationTemplateParams and language read below.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_AUTEC_XMP(
    nodeId: Long?,
    language: String?,
    devCreationTemplateParams: DevCreationTemplateParams,
    private val dataLayouts: List<DataLayout>
) : DevCreationTemplateData(
    nodeId,
    language,
    devCreationTemplateParams
) {
    class Factory : DevCreationTemplateDataFactory {
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            // The params carry only the requested type, so applyTo later adds no type-specific
            // settings beyond what the base class holds.
            val result = DevCreationTemplateParams(type)

            // Nothing to set here.

            return result
        }

        override fun createTemplateData(
            nodeId: Long,
            language: String,
            devCreationTemplateParams: DevCreationTemplateParams,
            dataLayouts: List<DataLayout>
        ): DevCreationTemplateData {
            // Non-null nodeId and language are passed to a constructor that also accepts nulls.
            return DevCreationTemplateData_AUTEC_XMP(nodeId, language, devCreationTemplateParams, dataLayouts)
        }
    }

    override fun generateData(
        session: Session,
        node: Node,
        parentDev: Dev,
        account: Account?
    ): DevCreationTemplateDataResult {
        // Any other template type, including other controller types, throws instead of producing
        // data.
        if (devCreationTemplateParams.type == DevCreationTemplateType.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION) {
            return generateData_Controller(session, node, parentDev, account)
        } else {
            throw IllegalArgumentException("Unknown/unsupported DevCreationTemplateType: " + devCreationTemplateParams.type)
        }
    }

    private fun generateData_Controller(
        session: Session,
        node: Node,
        parentDev: Dev,
        account: Account?
    ): DevCreationTemplateDataResult {
        // The license check runs before any lookup or object creation.
        LicenseFacade.verifyDevPlatform(DevPlatform.AUTEC_XMP, account)

        StringFormatter.INSTANCE(language)
        // Order matters: data formats, layouts and templates are added before the controller,
        // which is appended last.
        val result: MutableList<Any> = mutableListOf()

        val namer = DevNamer(session)

        // Standard data formats...

        val dataFormats = AutecXmpDataFormats.ALL()

        for (dataFormat in dataFormats) {
            val tag = dataFormat.tag
            // Without an account the lookup is by tag alone; with one it is scoped to the
            // account's unid converted to Int.
            val existingCredTemplate = if (account == null) {
                DbFacade.findCredTemplateByTag(session, tag)
            } else {
                DbFacade.findCredTemplateByTagAndAccount(session, tag, account.unid.toInt())
            }

            // If every format already has a template, the result holds only the controller.
            if (existingCredTemplate == null) {
                logger.info("Creating DataFormat/DataLayout/CredTemplate for $tag, existing not found")

                result.add(dataFormat)

                // Data Layout...

                val dataLayout = CommonDataLayouts.forDataFormat(dataFormat)
                result.add(dataLayout)

                // Cred Template...

                if (AUTO_CREATE_CRED_TEMPLATE) {
                    // The template is built from the layout just created for this format.
                    val credTemplate = AutecXmpCredTemplates.AUTEC_XMP(dataLayout)
                    result.add(credTemplate)
                }
            }
        }

        // Controller...

        val controller = Controller()
        // The template type is recorded on both devConfig and, further down, controllerConfig.
        controller.devConfig.devCreationTemplateType = devCreationTemplateParams.type

        // Get params...

        devCreationTemplateParams.applyTo(controller, session)

        // Status...

        controller.enabled = true

        // Name...

        if (controller.name == null) {
            // A name is generated only when applyTo left it unset.
            namer.setSimpleName(controller)
        }

        // Group 1...

        controller.devMod = DevMod.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION
        controller.devPlatform = DevPlatform.AUTEC_XMP
        controller.devSubType = controller.devMod!!.devSubType

        // Controller Config...

        controller.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type

        // Group 2...

        controller.devUse = DevUse.IO_CONTROLLER_SECONDARY
        // This replaces the subtype derived from devMod on the earlier line, so the final subtype
        // is always IO_CONTROLLER_INTEGRATION.
        controller.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
        controller.physicalParent = parentDev
        controller.node = node
        controller.controllerConfig.language = language
        // The controller is set not to open the connection itself.
        controller.controllerConfig.isDevInitiatesConnection = false

        // Account...

        controller.account = account

        // Enforce unique names...

        UniqueNameHelper.ensureNameUnique_Dev(controller, session)

        // Misc (required)

        if (controller.timeZone == null) {
            // The time zone is filled only if still unset. It is looked up via DbFacade with the
            // JVM default zone id, then mapped to the controller's preferred id.
            controller.timeZone =
                SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                    DbFacade.getTimeZone(
                        controller,
                        DateTimeZone.getDefault().id
                    )
                )
        }

        if (controller.ignoreDaylightSavings == null) {
            // A null value defaults to observing daylight saving.
            controller.ignoreDaylightSavings = false
        }

        // Done...

        result.add(controller)

        // The list is returned in insertion order.
        return DevCreationTemplateDataResult(result)
    }
}
