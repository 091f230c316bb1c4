/*
 * Wraps the controller's XMPRest HTTP interface in blocking calls, one runBlocking request per
 * method. plainLogin must succeed first, because it stores the bearer token every authenticated
 * request needs; getBabylonInfo and getVersionInfo need none. Typed methods build a path, delegate
 * to a private get, put, post or delete helper, and parse the body with the Gson from
 * AutecXmpJson. Transport failures surface as AutecXmpApiInvocationException and non-success
 * statuses as HttpStatusCodeException carrying the body. Single-record lookups turn RecordNotFound
 * into null or an empty list.
 */
package z9.drivers.autec.xmp.api

import com.google.gson.Gson
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.engine.cio.endpoint
import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import java.security.cert.CertPathBuilderException
import java.security.cert.X509Certificate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import z9.drivers.apisync.ParsedTunnelableAddress
import z9.drivers.apisync.TunnelHttpClientHelper
import z9.drivers.autec.xmp.api.om.AccessLogRecord
import z9.drivers.autec.xmp.api.om.AccessProfileHeader
import z9.drivers.autec.xmp.api.om.AlarmLogbookRecord
import z9.drivers.autec.xmp.api.om.AssignedProfiles
import z9.drivers.autec.xmp.api.om.AutecXmpJson
import z9.drivers.autec.xmp.api.om.BabylonInfo
import z9.drivers.autec.xmp.api.om.CardAssignmentRecord
import z9.drivers.autec.xmp.api.om.DBPointRecord
import z9.drivers.autec.xmp.api.om.DatabaseSize
import z9.drivers.autec.xmp.api.om.EventLogbookRecord
import z9.drivers.autec.xmp.api.om.ExtendedPersonnelRecord
import z9.drivers.autec.xmp.api.om.OssAccessProfile
import z9.drivers.autec.xmp.api.om.PersonnelRecord
import z9.drivers.autec.xmp.api.om.VersionInfo
import z9.util.SSLUtil
import z9.webserver.HttpStatusCodeException
import org.apache.logging.log4j.Logger
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AutecXmpApi::class.java, "z9.drivers.autec.xmp.api", "AutecXmpApi")

/**
 * The HttpClient is supplied by the caller. username and password are used only by plainLogin,
 * which can be called again to replace the token.
 */
class AutecXmpApi(
    private val client: HttpClient,
    private val baseUrl: String,
    private val username: String,
    private val password: String,
    private val logPrefix: String = ""
) {
    companion object {
        const val DEFAULT_USERNAME = "ABC"
        const val DEFAULT_PASSWORD = "1234"

        /**
         * Creates a CIO client for the controller. A pinned certificate installs
         * SSLUtil.createPinnedCertTrustManager, and trustAllCerts applies only without a pin. With
         * neither, no https trust manager is set and the engine default stays. A parsed address
         * lets TunnelHttpClientHelper adjust the client when it is tunneled.
         */
        fun buildClient(
            trustAllCerts: Boolean,
            pinnedCertificate: X509Certificate? = null,
            parsedAddress: ParsedTunnelableAddress? = null,
            port: Int? = null,
            scheme: String = "https"
        ): HttpClient {
            return HttpClient(CIO) {
                engine {
                    endpoint {
                        // Values are milliseconds: 10 s to connect, 20 s per request and 5 s
                        // keep-alive, with up to 3 connection attempts.
                        connectTimeout = 10_000
                        requestTimeout = 20_000
                        keepAliveTime = 5_000
                        connectAttempts = 3
                    }
                    // A pinned certificate takes precedence over trusting all certificates
                    if (pinnedCertificate != null) {
                        https {
                            trustManager = SSLUtil.createPinnedCertTrustManager(pinnedCertificate)
                        }
                    } else if (trustAllCerts) {
                        https {
                            trustManager = SSLUtil.createTrustAllCertsTrustManager()
                        }
                    }
                }
                if (parsedAddress != null) {
                    TunnelHttpClientHelper.configureIfTunneled(
                        this, parsedAddress, port, scheme
                    )
                }
            }
        }
    }

    private val gson = AutecXmpJson.buildGson()
    // Set only by a successful plainLogin and cleared at its start. buildAuthorizationHeader
    // throws while it is null.
    private var bearerToken: String? = null

    // Posts the credentials as JSON and keeps the AccessToken from the reply. A
    // CertPathBuilderException is wrapped with itself as cause, which AutecXmpDriver.doConnect
    // checks when deciding on certificate pinning. A 200 reply without a non-blank AccessToken
    // throws AutecXmpApiInvocationException.
    fun plainLogin() {
        val urlString = "$baseUrl/XMPRest/Authorization/PlainLogin"
        val requestBody = mapOf("Username" to username, "Password" to password)
        val requestJson = gson.toJson(requestBody)

        // Cleared first, so a failed login leaves no earlier token usable.
        bearerToken = null
        val json = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.ContentType, ContentType.Application.Json)
                    setBody(requestJson)
                    method = HttpMethod.Post
                }.execute()
            } catch (e: CertPathBuilderException) {
                logger.warn("${logPrefix}Login failed (to $urlString): $e")
                throw AutecXmpApiInvocationException("Login failed - certificate issue", e)
            } catch (e: Exception) {
                logger.warn("${logPrefix}Login failed (to $urlString): $e")
                throw AutecXmpApiInvocationException("Login failed", e)
            }
            // Any status but 200 throws HttpStatusCodeException with the body rather than an
            // AutecXmpApiInvocationException, so doConnect's pinning handler never sees it.
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.bodyAsText()
                logger.warn("${logPrefix}Login failed (to $urlString): HTTP ${r.status.value}")
                logger.warn("${logPrefix}Response: $responseBody")
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val responseBody = r.bodyAsText()
            if (logger.isTraceEnabled()) logger.trace("${logPrefix}Login response received")
            JSONObject(responseBody)
        }
        val token = json.optString("AccessToken")
        if (token.isNullOrBlank()) {
            throw AutecXmpApiInvocationException("Missing AccessToken in login response")
        }
        bearerToken = token
    }

    // Unauthenticated, so it can run before plainLogin.
    fun getBabylonInfo(): BabylonInfo {
        val urlString = "$baseUrl/XMPRest/APIInfo/BabylonInfo"
        val jsonString = getStringNoAuth(urlString)
        return gson.fromJson(jsonString, BabylonInfo::class.java)
    }

    fun getVersionInfo(): VersionInfo {
        val urlString = "$baseUrl/XMPRest/APIInfo/VersionInfo"
        val jsonString = getStringNoAuth(urlString)
        return gson.fromJson(jsonString, VersionInfo::class.java)
    }

    fun getPointDatabaseSize(): DatabaseSize {
        val urlString = "$baseUrl/XMPRest/Point/DatabaseSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, DatabaseSize::class.java)
    }

    // The used count in DatabaseSize tells AutecXmpDriver whether to page through personnel at
    // all.
    fun getPersonnelDatabaseSize(): DatabaseSize {
        val urlString = "$baseUrl/XMPRest/Pers/DatabaseSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, DatabaseSize::class.java)
    }

    fun getCardAssignmentDatabaseSize(): DatabaseSize {
        val urlString = "$baseUrl/XMPRest/AW146/DatabaseSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, DatabaseSize::class.java)
    }

    fun getProfileDatabaseSize(): DatabaseSize {
        val urlString = "$baseUrl/XMPRest/Prof2/DatabaseSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, DatabaseSize::class.java)
    }

    fun getOssProfileDatabaseSize(): DatabaseSize {
        val urlString = "$baseUrl/XMPRest/ProfO/DatabaseSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, DatabaseSize::class.java)
    }

    fun getPointsPage(page: Int = 1, pageSize: Int = 10): List<DBPointRecord> {
        val urlString = "$baseUrl/XMPRest/Point/All/page/$page/pageSize/$pageSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, AutecXmpApiGetPointsPageListTypeClosure().type)
    }

    // page is 1-based and pageSize is limited to 1..500. An out-of-range value throws
    // IllegalArgumentException before any request is sent.
    fun getPersonnelPage(page: Int = 1, pageSize: Int = 10): List<PersonnelRecord> {
        require(page >= 1) { "page must be >= 1" }
        require(pageSize in 1..500) { "pageSize must be between 1 and 500" }
        val urlString = "$baseUrl/XMPRest/Pers/All/page/$page/pageSize/$pageSize"
        val jsonString = getString(urlString)
        return gson.fromJson(jsonString, AutecXmpApiGetPersonnelPageListTypeClosure().type)
    }

    // Returns null only for the 400 RecordNotFound reply; other HTTP errors propagate. The two
    // lookups below behave the same way.
    fun getPersonnelByRecordId(recordId: Int): PersonnelRecord? {
        val url = "$baseUrl/XMPRest/Pers/ByRecordID/$recordId"
        val jsonString = try {
            getString(url)
        } catch (e: HttpStatusCodeException) {
            if (isRecordNotFoundError(e)) return null
            throw e
        }
        return gson.fromJson(jsonString, PersonnelRecord::class.java)
    }

    fun getPersonnelByBadge6(badge6: String): PersonnelRecord? {
        val url = "$baseUrl/XMPRest/Pers/ByBadge6/$badge6"
        val jsonString = try {
            getString(url)
        } catch (e: HttpStatusCodeException) {
            if (isRecordNotFoundError(e)) return null
            throw e
        }
        return gson.fromJson(jsonString, PersonnelRecord::class.java)
    }

    fun getPersonnelByPersNo(persNo: String): PersonnelRecord? {
        val url = "$baseUrl/XMPRest/Pers/ByPersNo/$persNo"
        val jsonString = try {
            getString(url)
        } catch (e: HttpStatusCodeException) {
            if (isRecordNotFoundError(e)) return null
            throw e
        }
        return gson.fromJson(jsonString, PersonnelRecord::class.java)
    }

    // Returns the parsed response to the driver, which reads recordId, persNo and badge6 from it.
    fun addPersonnelRecord(record: PersonnelRecord): PersonnelRecord {
        val url = "$baseUrl/XMPRest/Pers"
        val requestBody = gson.toJson(record)
        val json = postJsonObject(url, requestBody)
        logger.info("${logPrefix}POST $url: json result: $json")
        val result = gson.fromJson(json.toString(), PersonnelRecord::class.java)
        logger.info("${logPrefix}Created PersonnelRecord: $result")
        return result
    }

    fun updatePersonnelByRecordId(recordId: Int, record: PersonnelRecord) {
        val url = "$baseUrl/XMPRest/Pers/ByRecordID/$recordId"
        val requestBody = gson.toJson(record)
        putJsonObject(url, requestBody)
    }

    fun updatePersonnelByBadge6(badge6: String, record: PersonnelRecord) {
        val url = "$baseUrl/XMPRest/Pers/ByBadge6/$badge6"
        val requestBody = gson.toJson(record)
        putJsonObject(url, requestBody)
    }

    fun updatePersonnelByPersNo(persNo: String, record: PersonnelRecord) {
        val url = "$baseUrl/XMPRest/Pers/ByPersNo/$persNo"
        val requestBody = gson.toJson(record)
        putJsonObject(url, requestBody)
    }

    fun deletePersonnelByRecordId(recordId: Int) {
        val url = "$baseUrl/XMPRest/Pers/ByRecordID/$recordId"
        deleteString(url)
    }

    fun deletePersonnelByBadge6(badge6: String) {
        val url = "$baseUrl/XMPRest/Pers/ByBadge6/$badge6"
        deleteString(url)
    }

    fun deletePersonnelByPersNo(persNo: String) {
        val url = "$baseUrl/XMPRest/Pers/ByPersNo/$persNo"
        deleteString(url)
    }

    fun getCardAssignmentsPage(page: Int = 1, pageSize: Int = 10): List<CardAssignmentRecord> {
        val url = "$baseUrl/XMPRest/AW146/All/page/$page/pageSize/$pageSize"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetCardAssignmentsPageListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    // A blank persNo is rejected locally. RecordNotFound gives an empty list, so a person without
    // cards and an unknown person look the same.
    fun getCardAssignmentsByPersNo(persNo: String): List<CardAssignmentRecord> {
        if (persNo.isBlank()) {
            throw IllegalArgumentException("persNo must not be blank")
        }
        val url = "$baseUrl/XMPRest/AW146/ByPersNo/$persNo"
        val jsonString = try {
            getString(url)
        } catch (e: HttpStatusCodeException) {
            if (isRecordNotFoundError(e)) return emptyList()
            throw e
        }
        val listType = AutecXmpApiGetCardAssignmentsByPersNoListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    fun getCardAssignmentsByBadge6(badge6: String): List<CardAssignmentRecord> {
        val url = "$baseUrl/XMPRest/AW146/ByBadge6/$badge6"
        val jsonString = try {
            getString(url)
        } catch (e: HttpStatusCodeException) {
            if (isRecordNotFoundError(e)) return emptyList()
            throw e
        }
        val listType = AutecXmpApiGetCardAssignmentsByBadge6ListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    // Accepts 200 or 201 through postJsonObject and returns the stored record with its recordId.
    fun addCardAssignmentRecord(record: CardAssignmentRecord): CardAssignmentRecord {
        val url = "$baseUrl/XMPRest/AW146"
        val requestBody = gson.toJson(record)
        val json = postJsonObject(url, requestBody)
        logger.info("${logPrefix}Created CardAssignmentRecord: $json")
        return gson.fromJson(json.toString(), CardAssignmentRecord::class.java)
    }

    fun updateCardAssignmentByRecordId(recordId: Int, record: CardAssignmentRecord) {
        val url = "$baseUrl/XMPRest/AW146/ByRecordID/$recordId"
        val requestBody = gson.toJson(record)
        putJsonObject(url, requestBody)
    }

    fun updateCardAssignmentByBadge14(badge14: String, record: CardAssignmentRecord) {
        val url = "$baseUrl/XMPRest/AW146/ByBadge14/$badge14"
        val requestBody = gson.toJson(record)
        putJsonObject(url, requestBody)
    }

    fun deleteCardAssignmentByRecordId(recordId: Int) {
        val url = "$baseUrl/XMPRest/AW146/ByRecordID/$recordId"
        deleteString(url)
    }

    fun deleteCardAssignmentByBadge14(badge14: String) {
        val url = "$baseUrl/XMPRest/AW146/ByBadge14/$badge14"
        deleteString(url)
    }

    fun deleteCardAssignmentsByBadge6(badge6: String) {
        val url = "$baseUrl/XMPRest/AW146/ByBadge6/$badge6"
        deleteString(url)
    }

    fun deleteCardAssignmentsByPersNo(persNo: String) {
        val url = "$baseUrl/XMPRest/AW146/ByPersNo/$persNo"
        deleteString(url)
    }

    // Prof2 header pages allow at most 100 entries.
    fun getAccessProfilesPage(page: Int = 1, pageSize: Int = 10): List<AccessProfileHeader> {
        require(page >= 1) { "page must be >= 1" }
        require(pageSize in 1..100) { "pageSize must be between 1 and 100 for Prof2" }
        val url = "$baseUrl/XMPRest/Prof2/Head/page/$page/pageSize/$pageSize"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetAccessProfilesPageListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    fun getAllAccessProfiles(): List<AccessProfileHeader> {
        val url = "$baseUrl/XMPRest/Prof2/Head"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetAllAccessProfilesListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    fun getOssAccessProfilesPage(page: Int = 1, pageSize: Int = 10): List<OssAccessProfile> {
        require(page >= 1) { "page must be >= 1" }
        require(pageSize in 1..100) { "pageSize must be between 1 and 100 for ProfO" }
        val url = "$baseUrl/XMPRest/ProfO/All/page/$page/pageSize/$pageSize"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetOssAccessProfilesPageListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    // Unlike the personnel lookups, a missing record is not mapped to null here; the
    // HttpStatusCodeException propagates.
    fun getExtendedPersonnelRecord(persNo: String): ExtendedPersonnelRecord {
        val url = "$baseUrl/XMPRest/PersExtend/ByPersNo/$persNo"
        val jsonString = getString(url)
        return gson.fromJson(jsonString, ExtendedPersonnelRecord::class.java)
    }

    fun getAssignedProfiles(persNo: String): AssignedProfiles {
        val url = "$baseUrl/XMPRest/XProf/ByPersNo/$persNo"
        val jsonString = getString(url)
        return gson.fromJson(jsonString, AssignedProfiles::class.java)
    }

    // recordId must be set, which is why the driver copies the personnel recordId into the
    // AssignedProfiles before calling.
    fun updateAssignedProfiles(persNo: String, profiles: AssignedProfiles) {
        require(profiles.recordId != null) { "AssignedProfiles recordId must not be null" }
        val url = "$baseUrl/XMPRest/XProf/ByPersNo/$persNo"
        val requestBody = gson.toJson(profiles)
        putJsonObject(url, requestBody)
    }

    fun deleteAssignedProfiles(persNo: String) {
        val url = "$baseUrl/XMPRest/XProf/ByPersNo/$persNo"
        deleteString(url)
    }

    // record and offset form the read cursor that AutecXmpPollEvtsIterator keeps per logbook.
    // number must be in 1..100.
    fun getAccessLogPage(record: Int = 0, offset: Int = 0, number: Int = 20): List<AccessLogRecord> {
        require(number in 1..100) { "Number must be greater than 0 and less than or equal to 100" }
        val url = "$baseUrl/XMPRest/Logbook/Access/List/record/$record/offset/$offset/number/$number"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetAccessLogPageListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    fun getAlarmLogPage(record: Int = 0, offset: Int = 0, number: Int = 20): List<AlarmLogbookRecord> {
        require(number in 1..100) { "Number must be greater than 0 and less than or equal to 100" }
        val url = "$baseUrl/XMPRest/Logbook/Alarm/List/record/$record/offset/$offset/number/$number"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetAlarmLogPageListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    fun getEventLogPage(record: Int = 0, offset: Int = 0, number: Int = 20): List<EventLogbookRecord> {
        require(number in 1..100) { "Number must be greater than 0 and less than or equal to 100" }
        val url = "$baseUrl/XMPRest/Logbook/Event/List/record/$record/offset/$offset/number/$number"
        val jsonString = getString(url)
        val listType = AutecXmpApiGetEventLogPageListTypeClosure().type
        return gson.fromJson(jsonString, listType)
    }

    // Builds an eventId-to-message map in the reply's order. Entries without a non-negative
    // EventID or without a Message are skipped.
    fun getEventIdTextMap(langCode: String = "E"): Map<Int, String> {
        val url = "$baseUrl/XMPRest/Alarm/Texts/$langCode"
        val jsonArray = getJsonArray(url)
        val result = linkedMapOf<Int, String>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val eventId = obj.optInt("EventID", -1)
            val message = obj.optString("Message", null)
            if (eventId >= 0 && message != null) {
                result[eventId] = message
            }
        }
        return result
    }

    // Blank bodies are rejected before parsing, and parse errors are logged with the offending
    // body.
    private fun getJsonObject(urlString: String): JSONObject {
        val jsonBody = getString(urlString)
        if (jsonBody.isBlank()) {
            logger.warn("${logPrefix}GET $urlString: empty response body")
            logger.warn("${logPrefix}Was attempting to GET $urlString")
            throw AutecXmpApiInvocationException("Empty response body")
        }
        val json = try {
            JSONObject(jsonBody)
        } catch (e: Exception) {
            logger.warn("${logPrefix}Offending JSONObject from GET $urlString: $jsonBody")
            logger.warn("${logPrefix}Unable to parse JSONObject response from GET $urlString: $e")
            throw AutecXmpApiInvocationException(e)
        }
        return json
    }

    private fun getJsonArray(urlString: String): JSONArray {
        val jsonBody = getString(urlString)
        val json = try {
            JSONArray(jsonBody)
        } catch (e: Exception) {
            logger.warn("${logPrefix}Offending JSONArray from GET $urlString: $jsonBody")
            logger.warn("${logPrefix}Unable to parse JSONArray response from GET $urlString: $e")
            throw AutecXmpApiInvocationException(e)
        }
        return json
    }

    // Core authenticated GET. It requires a token, treats only 200 as success and returns the raw
    // body. Bodies are logged at info, except empty logbook pages, which go to debug.
    private fun getString(urlString: String): String {
        val body = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    applyDefaultHeaders(this)
                    method = HttpMethod.Get
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke GET $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("GET", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val body = r.body<String>()
            if (infoLoggable(urlString, body)) {
                logger.info("${logPrefix}GET $urlString: body: $body")
            } else {
                if (logger.isDebugEnabled) logger.debug("${logPrefix}GET $urlString: body: $body")
            }
            body
        }
        return body
    }

    // Same as getString but without the Authorization header, so it works before plainLogin.
    private fun getStringNoAuth(urlString: String): String {
        val body = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    applyDefaultHeaders(this)
                    method = HttpMethod.Get
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke GET $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("GET", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val body = r.body<String>()
            if (infoLoggable(urlString, body)) {
                logger.info("${logPrefix}GET $urlString: body: $body")
            } else {
                if (logger.isDebugEnabled) logger.debug("${logPrefix}GET $urlString: body: $body")
            }
            body
        }
        return body
    }

    // Empty logbook pages are only logged at debug level
    private fun infoLoggable(urlString: String, body: String): Boolean {
        if (urlString.contains("/XMPRest/Logbook/") && body == "[]") {
            return false
        }
        return true
    }

    // PUT without a body that returns the raw reply; any status but 200 throws.
    private fun putString(urlString: String): String {
        val result = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    applyDefaultHeaders(this)
                    method = HttpMethod.Put
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("PUT", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val result = r.body<String>()
            if (logger.isTraceEnabled) logger.trace("${logPrefix}PUT $urlString: result: $result")
            result
        }
        return result
    }

    // PUT without a body that expects a JSON object back. Blank or non-JSON replies throw
    // AutecXmpApiInvocationException.
    private fun putJsonObject(urlString: String): JSONObject {
        val json = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    applyDefaultHeaders(this)
                    method = HttpMethod.Put
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("PUT", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val jsonBody = r.body<String>()
            if (logger.isTraceEnabled) logger.trace("${logPrefix}PUT $urlString: jsonBody: $jsonBody")
            if (jsonBody.isBlank()) {
                logger.warn("${logPrefix}HTTP response: ${r.status.value} ${r.status.description}")
                logger.warn("${logPrefix}PUT $urlString: empty response body")
                throw AutecXmpApiInvocationException("Empty response body")
            }
            val json = try {
                JSONObject(jsonBody)
            } catch (e: Exception) {
                logger.warn("${logPrefix}Offending JSON from PUT $urlString: $jsonBody")
                logger.warn("${logPrefix}Unable to parse JSON response from PUT $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            json
        }
        return json
    }

    // PUT with a JSON body, used by every update method. Only status 200 is accepted, and the
    // reply body is not read.
    private fun putJsonObject(urlString: String, requestBody: String) {
        runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    header(HttpHeaders.ContentType, ContentType.Application.Json)
                    applyDefaultHeaders(this)
                    setBody(requestBody)
                    method = HttpMethod.Put
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("PUT", urlString, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
        }
    }

    // POST used by the create methods. Both 200 and 201 count as success, and the reply must be a
    // non-blank JSON object.
    private fun postJsonObject(urlString: String, requestBody: String?): JSONObject {
        val json = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    header(HttpHeaders.ContentType, ContentType.Application.Json)
                    applyDefaultHeaders(this)
                    if (requestBody != null) setBody(requestBody)
                    method = HttpMethod.Post
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke POST $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.Created.value && r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("POST", urlString, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val jsonBody = r.body<String>()
            logger.info("${logPrefix}POST $urlString: jsonBody: $jsonBody")
            if (jsonBody.isBlank()) {
                logger.warn("${logPrefix}HTTP response: ${r.status.value} ${r.status.description}")
                logger.warn("${logPrefix}PUT $urlString: empty response body")
                logger.warn("${logPrefix}Was attempting to POST $urlString: $requestBody")
                throw AutecXmpApiInvocationException("Empty response body")
            }
            val json = try {
                JSONObject(jsonBody)
            } catch (e: Exception) {
                logger.warn("${logPrefix}Offending JSON from POST $urlString: $jsonBody")
                logger.warn("${logPrefix}Unable to parse JSON response from POST $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            json
        }
        return json
    }

    // Like postJsonObject, but returns the raw body without requiring JSON.
    private fun postString(urlString: String, requestBody: String?): String {
        val result = runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    header(HttpHeaders.ContentType, ContentType.Application.Json)
                    applyDefaultHeaders(this)
                    if (requestBody != null) setBody(requestBody)
                    method = HttpMethod.Post
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke POST $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.Created.value && r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("POST", urlString, requestBody, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val body = r.body<String>()
            logger.info("${logPrefix}POST $urlString: body: $body")
            body
        }
        return result
    }

    // Uploads a local file as an octet stream via PUT, setting requestTimeoutMillis for this
    // request from timeoutMillis. The file must be an existing regular file, and all of it is read
    // into memory first.
    private fun putFile(urlString: String, filePath: String, timeoutMillis: Long = 20_000L) {
        val file = File(filePath)
        if (!file.exists() || !file.isFile) {
            throw IllegalArgumentException("Invalid file path: $filePath")
        }
        logger.info("${logPrefix}putFile: ${file.path}")
        val fileBytes = file.readBytes()
        logger.info("${logPrefix}putFile: ${file.name} has size ${fileBytes.size}")
        runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    header(HttpHeaders.ContentType, ContentType.Application.OctetStream)
                    applyDefaultHeaders(this)
                    setBody(fileBytes)
                    timeout {
                        requestTimeoutMillis = timeoutMillis
                    }
                    method = HttpMethod.Put
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke PUT $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("PUT", urlString, "Binary file", r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val body = r.body<String>()
            logger.info("${logPrefix}PUT $urlString: body: $body")
            logger.info("${logPrefix}PUT $urlString: Firmware file ${file.name} uploaded")
        }
    }

    // DELETE returning the raw body; only status 200 counts as success.
    private fun deleteString(urlString: String): String {
        return runBlocking {
            val r = try {
                client.prepareRequest {
                    url(urlString)
                    header(HttpHeaders.Authorization, buildAuthorizationHeader())
                    applyDefaultHeaders(this)
                    method = HttpMethod.Delete
                }.execute()
            } catch (e: java.lang.Exception) {
                logger.info("${logPrefix}Unable to invoke GET $urlString: $e")
                throw AutecXmpApiInvocationException(e)
            }
            if (r.status.value != HttpStatusCode.OK.value) {
                val responseBody = r.body<String>()
                logErrors("DELETE", urlString, null, r, responseBody)
                throw HttpStatusCodeException(r.status.value, r.status.description, responseBody)
            }
            val jsonBody = r.body<String>()
            logger.info("${logPrefix}DELETE $urlString: jsonBody: $jsonBody")
            jsonBody
        }
    }

    // The API reports a missing record as HTTP 400 with ErrorText "RecordNotFound"
    private fun isRecordNotFoundError(e: HttpStatusCodeException): Boolean {
        // Any status other than 400 is never treated as not-found. The body must contain the exact
        // text, with no spaces around the colon.
        if (e.statusCode != HttpStatusCode.BadRequest.value) return false
        return e.content?.contains("\"ErrorText\":\"RecordNotFound\"") == true
    }

    // Called inside the request builder, so without a token the IllegalStateException surfaces
    // wrapped in AutecXmpApiInvocationException by the callers' catch blocks.
    private fun buildAuthorizationHeader(): String {
        val token = bearerToken ?: throw IllegalStateException("No bearer token set")
        return "Bearer $token"
    }

    // Adds the skip-warning header only for hosts ending in that suffix; other hosts get no extra
    // headers.
    private fun applyDefaultHeaders(builder: HttpRequestBuilder) {
        if (builder.url.host.endsWith(".ngrok-free.app")) {
            builder.header("ngrok-skip-browser-warning", "true")
            if (logger.isTraceEnabled) logger.trace("${logPrefix}Skipping ngrok browser warning for ${builder.url.host}")
        }
    }

    // Logs the status, method and URL at warn level, then whichever of the request and response
    // bodies is non-null.
    private fun logErrors(method: String, urlString: String, requestBody: String?, r: HttpResponse, responseBody: String?) {
        logger.warn("${logPrefix}received status code ${r.status.value} invoking $method on $urlString")
        if (requestBody != null) {
            logger.warn("${logPrefix}requestBody: $requestBody")
        }
        if (responseBody != null) {
            logger.warn("${logPrefix}responseBody: $responseBody")
        }
    }

}
