package z9.drivers.autec.xmp

import org.apache.logging.log4j.Logger
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AutecXmpDriver::class.java, "z9.drivers.autec.xmp", "AutecXmpDriver")
var READ_ONLY = NullSafe.equals(System.getProperty("AutecXmpDriver.READ_ONLY", "false"), "true")

const val EVT_POLL_INTERVAL = 5000
const val DEV_STATE_POLL_INTERVAL = 0
