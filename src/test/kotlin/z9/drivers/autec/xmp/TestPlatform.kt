package z9.drivers.autec.xmp

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.UUID
import org.hibernate.Session
import xmpcontroller.XmpControllerStandIn
import z9.daemon.AutecXmpDriverConfig
import z9.daemon.DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.autec.xmp.api.AutecXmpApi
import z9.drivers.autec.xmp.api.HttpClientProvider
import z9.om.dev.DevMod
import z9.om.dev.types.Controller

/**
 * Used both to serve HTTPS and to load the certificate the tests expect the driver to pin.
 */
const val KEYSTORE = "stubs/xmpcontroller/test-keystore.p12"

/** The certificate of the controller stand-in's test keystore. */
fun testCertificate() = KeyStore.getInstance("PKCS12").apply { File(KEYSTORE).inputStream().use { load(it, "changeit".toCharArray()) } }.getCertificate("xmp") as X509Certificate

fun exampleData(): JsonObject = JsonParser.parseString(File("example/controller-data.json").readText()).asJsonObject

/** The controller stand-in with the example data, on a free localhost port. */
class TestController(data: JsonObject = exampleData(), https: Boolean = false) : AutoCloseable {
    val standIn = XmpControllerStandIn(data)
    /**
     * Port 0 lets the system choose a free port, which port then reads back.
     */
    val server: HttpServer = if (https) standIn.start(0, File(KEYSTORE), "changeit") else standIn.start(0)
    val port get() = server.address.port

    fun api() = AutecXmpApi(HttpClientProvider.getClient(trustAllCerts = false, scheme = "http"), "http://127.0.0.1:$port", "ABC", "1234").apply { plainLogin() }

    override fun close() = server.stop(0)
}

/** The platform with the example SQL in an in-memory database, its Controller pointing at [port]; [run] starts the driver. */
class TestPlatform(port: Int) : AutoCloseable {
    /**
     * A random name gives each platform its own database. DB_CLOSE_DELAY=-1 keeps it alive even
     * though every tx opens and closes its own session.
     */
    val db = DbFacade("jdbc:h2:mem:${UUID.randomUUID()};DB_CLOSE_DELAY=-1")
    /**
     * The driver's threads run in this group, so close can stop them all with one interrupt.
     */
    private val group = ThreadGroup("test")

    init {
        tx { s ->
            s.doWork { it.createStatement().execute("RUNSCRIPT FROM 'example/platform.sql'") }
            s.createQuery("from Controller", Controller::class.java).list().forEach { it.port = port; it.address = "127.0.0.1" }
        }
    }

    fun <T> tx(block: (Session) -> T): T = db.openSessionNoCache().use { s ->
        s.beginTransaction()
        // The commit happens only if the block returns; an exception skips it, and use still
        // closes the session.
        block(s).also { s.transaction.commit() }
    }

    fun controller(name: String) = tx { s -> s.createQuery("from Controller where name = :n", Controller::class.java).setParameter("n", name).singleResult }

    /** Another Controller, like the example's but for [change]. */
    fun addController(name: String, change: Controller.() -> Unit) = tx { s ->
        val example = s.createQuery("from Controller", Controller::class.java).list()[0]
        s.save(Controller().apply {
            this.name = name
            enabled = true
            devMod = DevMod.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION
            address = example.address
            port = example.port
            username = example.username
            password = example.password
            disableEncryption = true
            change()
        })
    }

    /**
     * Each call starts a new driver on the same database and thread group.
     */
    fun run(config: AutecXmpDriverConfig = AutecXmpDriverConfig()) = AutecXmpDriver().run(Z9DaemonGlobals(db, DaemonConfig(config)), group)

    fun <T> query(hql: String, clazz: Class<T>): List<T> = tx { it.createQuery(hql, clazz).list() }

    override fun close() = group.interrupt()
}

/** Polls until [get] answers something other than null or false; fails after 20 s. */
fun <T> waitFor(what: String, get: () -> T?): T {
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        // An exception counts as "not yet", so lookups that throw while the data is missing keep
        // polling.
        val value = try { get() } catch (e: Exception) { null }
        // false counts as "not yet" too, so Boolean checks can be polled just like lookups that
        // return null.
        if (value != null && value != false) return value
        Thread.sleep(200)
    }
    throw AssertionError("timed out waiting for $what")
}
