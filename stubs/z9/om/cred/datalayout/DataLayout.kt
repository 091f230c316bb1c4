// Stand-in for the Z9 platform's DataLayout (the host program): the layout of a data format on a credential.
package z9.om.cred.datalayout

import z9.om.cred.dataformat.DataFormat

class DataLayout(val dataFormat: DataFormat)
