// Stand-in for the Z9 platform's common data layouts (the host program).
package z9.db.commondata

import z9.om.cred.dataformat.DataFormat
import z9.om.cred.datalayout.DataLayout

object CommonDataLayouts {
    fun forDataFormat(dataFormat: DataFormat) = DataLayout(dataFormat)
}
