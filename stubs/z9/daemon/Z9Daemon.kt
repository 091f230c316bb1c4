// Stand-in for the Z9 platform daemon (the host program): makes the schema, runs an optional SQL file, loads the
// driver by name and runs it until killed. Start: <jdbcUrl> [file.sql]
package z9.daemon

import java.io.File
import z9.db.DbFacade
import z9.drivers.apisync.ApiSyncDriverBase

const val DRIVER_CLASS = "z9.drivers.autec.xmp.AutecXmpDriver"

fun main(args: Array<String>) {
    val dbFacade = DbFacade(args[0])
    args.getOrNull(1)?.let { sql ->
        dbFacade.sessionFactory.openSession().use { session ->
            session.doWork { it.createStatement().use { statement -> statement.execute("RUNSCRIPT FROM '" + File(sql).absolutePath.replace("'", "''") + "'") } }
        }
    }
    val driver = Class.forName(DRIVER_CLASS).getDeclaredConstructor().newInstance() as ApiSyncDriverBase<*, *, *, *, *, *>
    driver.run(Z9DaemonGlobals(dbFacade), ThreadGroup("drivers"))
    Thread.currentThread().join()
}
