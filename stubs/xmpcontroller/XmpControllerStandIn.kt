// Stand-in for the Autec XMP Babylon controller (a device): its REST API (/XMPRest/...) over the JDK's HTTP(S) server,
// with in-memory tables, in the field names of the driver's api.om classes.
package xmpcontroller

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

private const val MAXIMUM = 10000

private class ApiError(val status: Int, val body: String) : Exception(body)

private fun notFound() = ApiError(400, """{"ErrorText":"RecordNotFound"}""")

/**
 * The controller's tables; [data] holds the sections Users, Pers, AW146, Prof2, ProfO, PersExtend, XProf, Point,
 * AccessLog, AlarmLog, EventLog and AlarmTexts, each a list of records.
 */
class XmpControllerStandIn(data: JsonObject = JsonObject()) {
    private val tables = HashMap<String, MutableList<JsonObject>>()
    private val tokens = HashSet<String>()
    private var nextRecordId = 1

    init {
        for (name in listOf("Users", "Pers", "AW146", "Prof2", "ProfO", "PersExtend", "XProf", "Point", "AccessLog", "AlarmLog", "EventLog", "AlarmTexts")) {
            tables[name] = data.getAsJsonArray(name)?.map { it.asJsonObject }?.toMutableList() ?: mutableListOf()
        }
        nextRecordId = 1 + (tables.values.flatten().maxOfOrNull { it.int("RecordID") ?: 0 } ?: 0)
        for (name in listOf("Pers", "AW146", "Prof2", "ProfO", "Point")) table(name).filter { it.int("RecordID") == null }.forEach { it.addProperty("RecordID", nextRecordId++) }
        table("Pers").filter { it.str("Badge6") == null }.forEach { assignBadge6(it) }
        table("AW146").forEach { card -> card.addProperty("Badge6", find("Pers", "PersNo", card.str("PersNo") ?: "").firstOrNull()?.str("Badge6")) }
        for (name in listOf("AccessLog", "AlarmLog", "EventLog")) table(name).toList().also { table(name).clear() }.forEach { appendLog(name, it) }
    }

    private fun table(name: String) = tables.getValue(name)
    private fun JsonObject.str(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.int(key: String) = get(key)?.takeIf { !it.isJsonNull }?.asInt

    private fun assignBadge6(person: JsonObject) {
        val used = table("Pers").mapNotNull { it.str("Badge6") }.toSet()
        person.addProperty("Badge6", generateSequence(person.int("RecordID")!!) { it + 1 }.map { "%06d".format(it) }.first { it !in used })
    }

    /** Appends a logbook entry at the next position: Record i, Offset 0, the next one at Record i+1. */
    @Synchronized
    fun appendLog(name: String, entry: JsonObject) {
        val log = table(name)
        entry.addProperty("Record", log.size)
        entry.addProperty("Offset", 0)
        entry.addProperty("NextRecord", log.size + 1)
        entry.addProperty("NextOffset", 0)
        if (entry.int("EntryID") == null) entry.addProperty("EntryID", log.size + 1)
        log += entry
    }

    fun start(port: Int, keystore: File? = null, password: String? = null): HttpServer {
        val address = InetSocketAddress("127.0.0.1", port)
        val server = if (keystore == null) HttpServer.create(address, 0) else HttpsServer.create(address, 0).apply {
            val ks = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password?.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, password?.toCharArray()) }
            httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        }
        server.createContext("/XMPRest/") { exchange -> handle(exchange) }
        server.start()
        return server
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            val path = exchange.requestURI.path.removePrefix("/XMPRest/").trimEnd('/').split("/")
            val requestBody = exchange.requestBody.readBytes().decodeToString()
            if (path[0] != "APIInfo" && path[0] != "Authorization") {
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                if (token == null || token !in tokens) throw ApiError(401, """{"ErrorText":"Unauthorized"}""")
            }
            synchronized(this) { 200 to route(exchange.requestMethod, path, requestBody).toString() }
        } catch (e: ApiError) {
            e.status to e.body
        } catch (e: Exception) {
            400 to JsonObject().apply { addProperty("ErrorText", e.toString()) }.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun json(body: String) = JsonParser.parseString(body).asJsonObject

    private fun page(records: List<JsonObject>, page: String, pageSize: String): JsonArray {
        val size = pageSize.toInt()
        return records.drop((page.toInt() - 1) * size).take(size).toJsonArray()
    }

    private fun List<JsonElement>.toJsonArray() = JsonArray().also { a -> forEach { a.add(it) } }

    private fun databaseSize(table: String) = JsonObject().apply {
        val used = table(table).size
        addProperty("Maximum", MAXIMUM)
        addProperty("Used", used)
        addProperty("Free", MAXIMUM - used)
    }

    private fun find(table: String, key: String, value: String) = table(table).filter { it.str(key.removePrefix("By")) == value }

    private fun person(by: String, value: String) = find("Pers", by, value).firstOrNull() ?: throw notFound()

    private fun route(method: String, p: List<String>, body: String): JsonElement {
        val m = "$method ${p.joinToString("/")}"
        return when {
            m == "POST Authorization/PlainLogin" -> plainLogin(json(body))
            m == "GET APIInfo/BabylonInfo" -> JsonObject().apply {
                addProperty("License", false)
                addProperty("LicenseLogAttr", false)
                addProperty("ServerTime", LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19))
                addProperty("N3Version", "StandIn 1.0")
                addProperty("N3ResIDVersion", "1.0")
                addProperty("N3IBOVersion", "1.0")
                addProperty("N3UBI3RVersion", "1.0")
                addProperty("OpenSSL", System.getProperty("java.version"))
                addProperty("IsConnected", true)
            }
            m == "GET APIInfo/VersionInfo" -> JsonObject().apply {
                addProperty("Major", 1)
                addProperty("Minor", 0)
                addProperty("BuildDate", 20260101)
                addProperty("BuildTime", 0)
            }
            p.size == 2 && p[1] == "DatabaseSize" && method == "GET" -> databaseSize(p[0])
            p.size == 6 && p[1] in setOf("All", "Head") && method == "GET" -> page(table(p[0]), p[3], p[5])
            m == "GET Prof2/Head" -> table("Prof2").toJsonArray()
            m == "POST Pers" -> addPerson(json(body))
            p.size == 3 && p[0] == "Pers" -> personById(method, p[1], p[2], body)
            m == "POST AW146" -> addCard(json(body))
            p.size == 3 && p[0] == "AW146" -> cards(method, p[1], p[2], body)
            method == "GET" && p.size == 3 && p[0] == "PersExtend" -> extension("PersExtend", person(p[1], p[2]))
            p.size == 3 && p[0] == "XProf" -> assignedProfiles(method, person(p[1], p[2]), body)
            method == "GET" && p.size == 9 && p[0] == "Logbook" -> logbook(p[1] + "Log", p[4].toInt(), p[6].toInt(), p[8].toInt())
            method == "GET" && p.size == 3 && p[0] == "Alarm" && p[1] == "Texts" -> table("AlarmTexts").toJsonArray()
            else -> throw ApiError(404, """{"ErrorText":"NotFound"}""")
        }
    }

    private fun plainLogin(login: JsonObject): JsonObject {
        if (table("Users").none { it.str("Username") == login.str("Username") && it.str("Password") == login.str("Password") }) {
            throw ApiError(401, """{"ErrorText":"LoginFailed"}""")
        }
        val token = UUID.randomUUID().toString()
        tokens += token
        return JsonObject().apply {
            addProperty("AccessToken", token)
            addProperty("Expiration", LocalDateTime.now().plusHours(1).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME).substring(0, 19))
            addProperty("RefreshToken", UUID.randomUUID().toString())
        }
    }

    private fun addPerson(record: JsonObject): JsonObject {
        if (record.str("PersNo") != null && find("Pers", "PersNo", record.str("PersNo")!!).isNotEmpty()) throw ApiError(400, """{"ErrorText":"RecordExists"}""")
        record.addProperty("RecordID", nextRecordId++)
        if (record.str("Badge6").isNullOrBlank()) assignBadge6(record)
        table("Pers") += record
        return record
    }

    private fun personById(method: String, by: String, value: String, body: String): JsonElement {
        val person = person(by, value)
        return when (method) {
            "GET" -> person
            "PUT" -> replace("Pers", person, json(body)).also { if (it.str("Badge6") == null) it.addProperty("Badge6", person.str("Badge6")) }
            "DELETE" -> {
                table("Pers").remove(person)
                table("AW146").removeIf { it.str("PersNo") == person.str("PersNo") }
                table("PersExtend").removeIf { it.int("RecordID") == person.int("RecordID") }
                table("XProf").removeIf { it.int("RecordID") == person.int("RecordID") }
                person
            }
            else -> throw ApiError(405, """{"ErrorText":"MethodNotAllowed"}""")
        }
    }

    /** Puts a new version of a record in the place of the old one, under the same RecordID. */
    private fun replace(table: String, old: JsonObject, new: JsonObject): JsonObject {
        new.addProperty("RecordID", old.int("RecordID"))
        table(table)[table(table).indexOf(old)] = new
        return new
    }

    private fun addCard(record: JsonObject): JsonObject {
        record.addProperty("Badge6", person("PersNo", record.str("PersNo") ?: throw notFound()).str("Badge6"))
        record.addProperty("RecordID", nextRecordId++)
        table("AW146") += record
        return record
    }

    private fun cards(method: String, by: String, value: String, body: String): JsonElement {
        val cards = find("AW146", by, value).ifEmpty { throw notFound() }
        return when (method) {
            "GET" -> cards.toJsonArray()
            "PUT" -> replace("AW146", cards[0], json(body).apply { addProperty("Badge6", cards[0].str("Badge6")) })
            "DELETE" -> cards.toJsonArray().also { table("AW146").removeAll(cards) }
            else -> throw ApiError(405, """{"ErrorText":"MethodNotAllowed"}""")
        }
    }

    private fun extension(table: String, person: JsonObject): JsonObject =
        table(table).firstOrNull { it.int("RecordID") == person.int("RecordID") } ?: JsonObject().apply { addProperty("RecordID", person.int("RecordID")) }

    private fun assignedProfiles(method: String, person: JsonObject, body: String): JsonElement {
        val current = extension("XProf", person)
        return when (method) {
            "GET" -> current
            "PUT" -> json(body).apply { addProperty("RecordID", person.int("RecordID")) }.also { table("XProf").remove(current); table("XProf") += it }
            "DELETE" -> current.also { table("XProf").remove(it) }
            else -> throw ApiError(405, """{"ErrorText":"MethodNotAllowed"}""")
        }
    }

    /** The entries from position (record, offset) on, number at most. */
    private fun logbook(name: String, record: Int, offset: Int, number: Int): JsonArray =
        table(name).filter { it.int("Record")!! > record || (it.int("Record") == record && it.int("Offset")!! >= offset) }.take(number).toJsonArray()
}

/** Start: port [data.json] [keystore.p12 password] */
fun main(args: Array<String>) {
    val data = args.getOrNull(1)?.let { JsonParser.parseString(File(it).readText()).asJsonObject } ?: JsonObject()
    val server = XmpControllerStandIn(data).start(args[0].toInt(), args.getOrNull(2)?.let { File(it) }, args.getOrNull(3))
    println("Autec XMP controller stand-in listening on " + (if (args.size > 2) "https" else "http") + "://127.0.0.1:" + server.address.port)
}
