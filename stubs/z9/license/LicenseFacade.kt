// Stand-in for the Z9 platform's licence check (the host program): no licence is held here, so it always refuses.
package z9.license

import z9.om.Account
import z9.om.dev.DevPlatform

object LicenseFacade {
    fun verifyDevPlatform(devPlatform: DevPlatform, account: Account?) {
        throw IllegalStateException("No licence for DevPlatform $devPlatform")
    }
}
