// Stand-in for the Z9 platform's daemon globals (the host program): the database and the driver settings.
package z9.daemon

import z9.db.DbFacade

class Z9DaemonGlobals(val dbFacade: DbFacade, val daemonConfig: DaemonConfig = DaemonConfig())

class DaemonConfig(val autecXmpDriverConfig: AutecXmpDriverConfig = AutecXmpDriverConfig())

/** Read from the system properties AutecXmpDriver.tunnelServiceUrl and AutecXmpDriver.numExecutorThreads. */
class AutecXmpDriverConfig(
    val tunnelServiceUrl: String? = System.getProperty("AutecXmpDriver.tunnelServiceUrl"),
    val numExecutorThreads: Int? = System.getProperty("AutecXmpDriver.numExecutorThreads")?.toInt(),
)
