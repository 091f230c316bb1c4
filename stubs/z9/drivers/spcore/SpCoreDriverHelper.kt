// Stand-in for the Z9 platform's SpCoreDriverHelper (the host program).
package z9.drivers.spcore

import java.util.TimeZone

object SpCoreDriverHelper {
    /** A controller takes a time zone id the JDK knows; anything else becomes UTC. */
    fun mapTimeZoneIdToControllerPreferred(timeZoneId: String): String =
        if (timeZoneId in TimeZone.getAvailableIDs()) timeZoneId else "UTC"
}
