package z9.drivers.autec.xmp.api

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AutecXmpApi::class.java, "z9.drivers.autec.xmp.api", "AutecXmpApi")
