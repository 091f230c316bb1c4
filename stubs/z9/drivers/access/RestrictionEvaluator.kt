// Stand-in for the Z9 platform's RestrictionEvaluator (the host program).
package z9.drivers.access

import java.util.Date
import org.joda.time.DateTime

object RestrictionEvaluator {
    /** Passes when there is no expiry, or it is still ahead. */
    fun passesExpiresRestriction(now: DateTime, expires: Date?): Boolean = expires == null || now.isBefore(expires.time)
}
