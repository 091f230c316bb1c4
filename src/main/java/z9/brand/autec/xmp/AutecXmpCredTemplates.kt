/*
 * Builds a credential template for the XMP card technology from a given data layout, copying the
 * layout's format tag and name and attaching a card PIN template for that technology.
 */
package z9.brand.autec.xmp

import z9.om.cred.CardPinTemplate
import z9.om.cred.CredTechnology
import z9.om.cred.CredTemplate
import z9.om.cred.datalayout.DataLayout

object AutecXmpCredTemplates {
    fun AUTEC_XMP(dataLayout: DataLayout): CredTemplate {
        val credTemplate = CredTemplate()
        // Tag and name are taken from the layout's data format, so the template carries that
        // format's identity.
        credTemplate.tag = dataLayout.dataFormat.tag
        credTemplate.name = dataLayout.dataFormat.name
        credTemplate.dataLayout = dataLayout
        credTemplate.cardPinTemplate = CardPinTemplate().apply {
            credTechnology = CredTechnology.AUTEC_XMP
            credNumHex = false
        }
        return credTemplate
    }
}
