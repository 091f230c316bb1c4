// Stand-in for the Z9 platform's device creation template framework (the host program).
package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.types.Controller

abstract class DevCreationTemplateData(val nodeId: Long?, val language: String?, val devCreationTemplateParams: DevCreationTemplateParams) {
    abstract fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult
}

interface DevCreationTemplateDataFactory {
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams
    fun createTemplateData(nodeId: Long, language: String, devCreationTemplateParams: DevCreationTemplateParams, dataLayouts: List<DataLayout>): DevCreationTemplateData
}

/** The objects a template made, to be saved by the platform. */
class DevCreationTemplateDataResult(val objects: List<Any>)

/** Names new devices after their type and a number. */
class DevNamer(private val session: Session) {
    fun setSimpleName(controller: Controller) {
        val count = session.createQuery("select count(*) from Controller", java.lang.Long::class.java).singleResult.toLong()
        controller.name = "${controller.devMod ?: "Controller"} ${count + 1}"
    }
}
