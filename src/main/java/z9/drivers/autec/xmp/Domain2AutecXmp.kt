package z9.drivers.autec.xmp

import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(Domain2AutecXmp::class.java, "z9.drivers.autec.xmp", "Domain2AutecXmp")

// Allowed PIN length range
private const val MAX_PIN = 8
private const val MIN_PIN = 4

const val USE_ASSIGNED_PROFILES = true
