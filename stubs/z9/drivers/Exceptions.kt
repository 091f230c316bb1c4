// Stand-in for the Z9 platform's driver exceptions (the host program).
package z9.drivers

import z9.om.dev.state.CommOfflineReason

class CommOfflineReasonException(val commOfflineReason: CommOfflineReason, message: String, cause: Throwable? = null) : Exception(message, cause)

/** The object is not for this device: it is left out, quietly. */
class SkipDomainObjectException(message: String) : Exception(message)

/** The object is meant for this device but can't be converted. */
class UnconvertableDomainObjectException(message: String) : Exception(message)
