// Stand-in for the Z9 platform's DataFormat (the host program): how a credential technology encodes its number.
package z9.om.cred.dataformat

import z9.om.cred.CredTechnology

class DataFormat(val tag: String, val name: String, val credTechnology: CredTechnology, val numDigits: Int)
