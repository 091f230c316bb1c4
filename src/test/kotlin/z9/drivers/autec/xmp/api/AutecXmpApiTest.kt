package z9.drivers.autec.xmp.api

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.apisync.TunnelableAddressParser
import z9.drivers.autec.xmp.TestController
import z9.drivers.autec.xmp.testCertificate
import z9.drivers.autec.xmp.api.om.AssignedProfiles
import z9.drivers.autec.xmp.api.om.CardAssignmentRecord
import z9.drivers.autec.xmp.api.om.PermanentProfile
import z9.drivers.autec.xmp.api.om.PersonnelRecord
import z9.webserver.HttpStatusCodeException

class AutecXmpApiTest {
    private fun api(port: Int, username: String = "ABC", password: String = "1234") =
        AutecXmpApi(HttpClientProvider.getClient(trustAllCerts = false, scheme = "http"), "http://127.0.0.1:$port", username, password)

    /**
     * A card assignment for the given PersNo and Badge14, with every other field held fixed.
     */
    private fun card(persNo: String, badge14: String) = CardAssignmentRecord(null, persNo, badge14, null, 0, 0, "--------", " ", null, null, null)

    @Test
    fun `reads the controller's info and logs in`() {
        TestController().use { c ->
            val api = api(c.port)
            assertEquals("StandIn 1.0", api.getBabylonInfo().n3Version)
            assertEquals(1, api.getVersionInfo().major)
            // Before plainLogin, a call that needs a session fails with
            // AutecXmpApiInvocationException.
            assertThrows<AutecXmpApiInvocationException> { api.getPointDatabaseSize() }
            api.plainLogin()
            assertEquals(1, api.getPointDatabaseSize().used)
            // A rejected login comes back as HttpStatusCodeException with status 401.
            assertEquals(401, assertThrows<HttpStatusCodeException> { api(c.port, password = "wrong").plainLogin() }.statusCode)
        }
    }

    @Test
    fun `a login answer without AccessToken and other HTTP errors are thrown, RecordNotFound is not`() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Non-login paths always answer 500 with an ErrorText. Login answers 200, with a token
        // only if the request body contains "ABC".
        server.createContext("/") { exchange ->
            val login = exchange.requestURI.path.endsWith("PlainLogin")
            val body = (if (!login) """{"ErrorText":"Oops"}""" else if (exchange.requestBody.readBytes().decodeToString().contains("ABC")) """{"AccessToken":"t"}""" else "{}").toByteArray()
            exchange.sendResponseHeaders(if (login) 200 else 500, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // A 200 login answer with no AccessToken is still a failed login.
            assertThrows<AutecXmpApiInvocationException> { api(server.address.port, username = "XYZ").plainLogin() }
            val api = api(server.address.port).apply { plainLogin() }
            // A 500 on a lookup is thrown as HttpStatusCodeException, not turned into null or an
            // empty list.
            assertEquals(500, assertThrows<HttpStatusCodeException> { api.getPersonnelByPersNo("1001") }.statusCode)
            assertEquals(500, assertThrows<HttpStatusCodeException> { api.getCardAssignmentsByBadge6("000101") }.statusCode)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `reads the database sizes and points`() {
        TestController().use { c ->
            val api = c.api()
            // Used counts of the example data: one point, one person, one card, two profiles and
            // one OSS profile.
            assertEquals(listOf(1, 1, 1, 2, 1), listOf(api.getPointDatabaseSize(), api.getPersonnelDatabaseSize(), api.getCardAssignmentDatabaseSize(),
                api.getProfileDatabaseSize(), api.getOssProfileDatabaseSize()).map { it.used })
            assertEquals(listOf("DOOR1"), api.getPointsPage(1, 10).map { it.name })
        }
    }

    @Test
    fun `adds, reads, updates and deletes personnel`() {
        TestController().use { c ->
            val api = c.api()
            val added = api.addPersonnelRecord(PersonnelRecord(persNo = "3001", preName = "Alan"))
            // The controller gives a new person a six-character Badge6 of its own.
            assertEquals(6, added.badge6!!.length)
            assertEquals(listOf("2001", "3001"), api.getPersonnelPage(1, 10).map { it.persNo })
            // Pages start at 1, so page 2 with size 1 holds the second person.
            assertEquals(listOf("3001"), api.getPersonnelPage(2, 1).map { it.persNo })
            assertEquals("Alan", api.getPersonnelByRecordId(added.recordId!!)!!.preName)
            api.updatePersonnelByRecordId(added.recordId!!, added.copy(preName = "A"))
            api.updatePersonnelByBadge6(added.badge6!!, added.copy(preName = "B"))
            assertEquals("B", api.getPersonnelByBadge6(added.badge6!!)!!.preName)
            api.updatePersonnelByPersNo("3001", added.copy(preName = "C"))
            assertEquals("C", api.getPersonnelByPersNo("3001")!!.preName)
            api.deletePersonnelByPersNo("3001")
            assertNull(api.getPersonnelByPersNo("3001"))
            // 000101 is the example person's Badge6, so this deletes record 1.
            api.deletePersonnelByBadge6("000101")
            assertNull(api.getPersonnelByRecordId(1))
            val other = api.addPersonnelRecord(PersonnelRecord(persNo = "3002"))
            api.deletePersonnelByRecordId(other.recordId!!)
            assertNull(api.getPersonnelByBadge6(other.badge6!!))
        }
    }

    @Test
    fun `adds, reads, updates and deletes card assignments`() {
        TestController().use { c ->
            val api = c.api()
            val added = api.addCardAssignmentRecord(card("2001", "00000000000001"))
            // A new card for PersNo 2001 takes that person's Badge6.
            assertEquals("000101", added.badge6)
            // The example card plus the one just added.
            assertEquals(2, api.getCardAssignmentsByPersNo("2001").size)
            assertEquals(2, api.getCardAssignmentsPage(1, 10).size)
            // An unknown PersNo or Badge6 gives an empty list, not null.
            assertEquals(emptyList<CardAssignmentRecord>(), api.getCardAssignmentsByPersNo("9999"))
            assertEquals(emptyList<CardAssignmentRecord>(), api.getCardAssignmentsByBadge6("999999"))
            // A blank PersNo is rejected with IllegalArgumentException.
            assertThrows<IllegalArgumentException> { api.getCardAssignmentsByPersNo(" ") }
            api.updateCardAssignmentByRecordId(added.recordId!!, added.copy(obsolete = "1"))
            api.updateCardAssignmentByBadge14("00000000000001", added.copy(mode = 2))
            assertEquals(2, api.getCardAssignmentsByBadge6("000101").first { it.badge14 == "00000000000001" }.mode)
            api.deleteCardAssignmentByBadge14("00000000000001")
            // Deletes the example card, so 2001 has no cards left.
            api.deleteCardAssignmentByRecordId(api.getCardAssignmentsByPersNo("2001").single().recordId!!)
            assertEquals(emptyList<CardAssignmentRecord>(), api.getCardAssignmentsByPersNo("2001"))
            api.addCardAssignmentRecord(card("2001", "00000000000002"))
            api.deleteCardAssignmentsByBadge6("000101")
            api.addCardAssignmentRecord(card("2001", "00000000000003"))
            api.deleteCardAssignmentsByPersNo("2001")
            // The delete by Badge6 and the delete by PersNo each remove the card added just before
            // them, leaving no cards at all.
            assertEquals(0, api.getCardAssignmentDatabaseSize().used)
        }
    }

    @Test
    fun `reads profiles in pages within their bounds`() {
        TestController().use { c ->
            val api = c.api()
            // getAllAccessProfiles returns every profile in controller order.
            assertEquals(listOf("OFFICE", "LAB"), api.getAllAccessProfiles().map { it.profileName })
            assertEquals(listOf("LAB"), api.getAccessProfilesPage(2, 1).map { it.profileName })
            assertEquals(listOf("OSS1"), api.getOssAccessProfilesPage(1, 100).map { it.profileName })
            // Page 0 is refused; the OSS page size may be at most 100 and the personnel page size
            // at most 500.
            assertThrows<IllegalArgumentException> { api.getAccessProfilesPage(0, 10) }
            assertThrows<IllegalArgumentException> { api.getOssAccessProfilesPage(1, 101) }
            assertThrows<IllegalArgumentException> { api.getPersonnelPage(1, 501) }
        }
    }

    @Test
    fun `reads the extended record and keeps assigned profiles`() {
        TestController().use { c ->
            val api = c.api()
            assertEquals(1, api.getExtendedPersonnelRecord("2001").recordId)
            assertThrows<HttpStatusCodeException> { api.getExtendedPersonnelRecord("9999") }
            // An empty AssignedProfiles is refused.
            assertThrows<IllegalArgumentException> { api.updateAssignedProfiles("2001", AssignedProfiles()) }
            api.updateAssignedProfiles("2001", AssignedProfiles(1, listOf(PermanentProfile(1, "LAB"))))
            assertEquals(listOf("LAB"), api.getAssignedProfiles("2001").permanent.map { it.profileName })
            // Deleting the assigned profiles leaves an empty permanent list, not a missing record.
            api.deleteAssignedProfiles("2001")
            assertEquals(emptyList<PermanentProfile>(), api.getAssignedProfiles("2001").permanent)
        }
    }

    @Test
    fun `reads logbook pages from a position and the alarm texts`() {
        TestController().use { c ->
            val api = c.api()
            // Reads one entry from the start, position 0 and offset 0; its nextRecord and
            // nextOffset then continue with entry 2.
            val first = api.getAccessLogPage(0, 0, 1).single()
            assertEquals(listOf(2), api.getAccessLogPage(first.nextRecord, first.nextOffset!!, 100).map { it.entryId })
            assertEquals(36, api.getAlarmLogPage().single().eventId)
            assertEquals(3, api.getEventLogPage().single().eventId)
            // A page number of 0 or above 100 is refused.
            assertThrows<IllegalArgumentException> { api.getAccessLogPage(number = 0) }
            assertThrows<IllegalArgumentException> { api.getEventLogPage(number = 101) }
            // The map pairs each event ID with its controller text.
            assertEquals(mapOf(3 to "Access denied", 36 to "Tamper"), api.getEventIdTextMap())
        }
    }

    @Test
    fun `HttpClientProvider keeps one client per trust, pin and tunnel`() {
        val cert = testCertificate()
        val plain = HttpClientProvider.getClient(trustAllCerts = false)
        // An address with no gateway gets the same client as a plain one; the port doesn't change
        // which client is returned.
        assertSame(plain, HttpClientProvider.getClient(trustAllCerts = false, parsedAddress = TunnelableAddressParser.parse("xmp"), port = 443))
        val others = listOf(HttpClientProvider.getClient(trustAllCerts = true), HttpClientProvider.getClient(false, cert),
            HttpClientProvider.getClient(false, parsedAddress = TunnelableAddressParser.parse("xmp@gw1"), port = 443),
            HttpClientProvider.getClient(false, parsedAddress = TunnelableAddressParser.parse("xmp@gw2"), port = 443))
        // Trust-all, a pinned certificate and each gateway each get their own client, giving five
        // distinct clients together with the plain one.
        assertEquals(5, (others + plain).toSet().size)
        HttpClientProvider.closeAll()
        // closeAll empties the cache, so the next call builds a new client.
        assertNotSame(plain, HttpClientProvider.getClient(trustAllCerts = false))
    }
}
