package z9.brand.autec.xmp

import z9.om.cred.CredTechnology
import z9.om.cred.dataformat.DataFormat

object AutecXmpDataFormats {
    const val TAG_AUTEC_XMP = "AUTEC_XMP"

    // An XMP card number, written to the controller as the 14-digit Badge14
    fun AUTEC_XMP(): DataFormat = DataFormat(TAG_AUTEC_XMP, "Autec XMP Card", CredTechnology.AUTEC_XMP, 14)

    fun ALL(): List<DataFormat> = listOf(AUTEC_XMP())
}
