// Stand-in for the Z9 platform's small utilities (the host program): NullSafe, loggers, Logging.
package z9.util

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import z9.om.evt.Evt

object NullSafe {
    fun equals(a: Any?, b: Any?): Boolean = a == b
}

object UnobfuscatedLoggerFactory {
    fun getLogger(clazz: Class<*>, packageName: String, className: String): Logger = LogManager.getLogger("$packageName.$className")
}

object Logging {
    fun evtToString(evt: Evt): String =
        "Evt[${evt.evtCode}/${evt.evtSubCode}, externalId=${evt.externalId}, hw=${evt.hwDateTime}, dev=${evt.devName}, credHolder=${evt.credHolderIdNum}, data=${evt.data}]"
}
