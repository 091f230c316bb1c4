package z9.drivers.autec.xmp

import com.google.gson.JsonParser
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import z9.daemon.AutecXmpDriverConfig
import z9.om.cred.Cred
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtSubCode

class AutecXmpDriverTest {
    /**
     * Returns the freshly loaded Controller once its commState is ONLINE. The default name is that
     * of the example Controller, which most tests use.
     */
    private fun TestPlatform.online(name: String = "XMP Example") = waitFor("$name online") { controller(name).takeIf { it.commState == CommState.ONLINE } }

    private fun TestPlatform.offline(name: String = "XMP Example") = waitFor("$name offline") { controller(name).takeIf { it.commState == CommState.OFFLINE } }

    /**
     * Counts only Evts that carry an externalId, so Evts the driver writes without one are left
     * out. It returns as soon as at least n exist, so more may still arrive afterwards.
     */
    private fun TestPlatform.logEvts(n: Int) = waitFor("$n logbook Evts") { query("from Evt where externalId is not null", Evt::class.java).takeIf { it.size >= n } }

    @Test
    fun `connects through the tunnel service and reports online`() {
        TestController().use { c ->
            TestPlatform(c.port).use { p ->
                p.tx { s -> s.createQuery("from Controller", Controller::class.java).list().forEach { it.address = "xmp1@gateway1" } }
                p.run(AutecXmpDriverConfig(tunnelServiceUrl = "http://127.0.0.1:${c.port}/"))
                val controller = p.online()
                assertEquals("StandIn 1.0", controller.softwareVersion)
                assertEquals(CommEncryptionState.UNENCRYPTED, controller.commEncryptionState)
                // Exactly one CONTROLLER_ONLINE Evt, so going online is recorded once and not on
                // every poll.
                assertEquals(1, p.query("from Evt", Evt::class.java).count { it.evtCode == EvtCode.CONTROLLER_ONLINE })
            }
        }
    }

    @Test
    fun `goes offline with the reason of a failed connect`() {
        // Each added Controller copies the example's working connection settings and breaks only
        // one of them, so each offline reason can be traced to that single field.
        TestController().use { c ->
            TestPlatform(c.port).use { p ->
                p.addController("No address") { address = null }
                p.addController("Bad address") { address = "@gateway1" }
                // A tunnel address with the default driver config, which has no tunnel service
                // URL, counts as a NETWORK failure.
                p.addController("No tunnel service") { address = "xmp1@gateway1" }
                p.addController("No username") { username = null }
                p.addController("No password") { password = null }
                // A wrong password still leaves the Controller offline, but with a null reason,
                // unlike missing credentials, which map to AUTHENTICATION.
                p.addController("Wrong password") { password = "wrong" }
                p.run()
                val expected = mapOf("No address" to CommOfflineReason.NETWORK, "Bad address" to CommOfflineReason.NETWORK,
                    "No tunnel service" to CommOfflineReason.NETWORK, "No username" to CommOfflineReason.AUTHENTICATION,
                    "No password" to CommOfflineReason.AUTHENTICATION, "Wrong password" to null)
                for ((name, reason) in expected) {
                    // The Controller's name is passed as the assertion message, so a failure shows
                    // which case went wrong.
                    assertEquals(reason, p.offline(name).commOfflineReason, name)
                }
            }
        }
    }

    @Test
    fun `pins a self-signed certificate on the first HTTPS connect and loads it later`() {
        TestController(https = true).use { c ->
            TestPlatform(c.port).use { p ->
                p.tx { s -> s.createQuery("from Controller", Controller::class.java).list().forEach { it.disableEncryption = false } }
                p.run()
                assertEquals(CommEncryptionState.ENCRYPTED, p.online().commEncryptionState)
                // The single stored EncryptionKey holds exactly the DER encoding of the served
                // certificate, so the first connect saves what the server presented.
                assertArrayEquals(testCertificate().encoded, p.query("from EncryptionKey", EncryptionKey::class.java).single().bytes)

                // Closing only interrupts the driver's threads. The in-memory database stays in
                // place, so the second run sees the saved key.
                p.close()
                p.tx { s ->
                    s.createQuery("from Controller", Controller::class.java).list().forEach {
                        // Links the saved key to the Controller. Clearing commState makes the
                        // later online() wait for a new connect and not pass on the old ONLINE
                        // value.
                        it.encryptionKeyRef = s.createQuery("from EncryptionKeyRef", EncryptionKeyRef::class.java).singleResult
                        it.commState = null
                    }
                }
                p.run()
                p.online()
                // Still one key after reconnecting, so the linked certificate was loaded and used,
                // not pinned a second time.
                assertEquals(1, p.query("from EncryptionKey", EncryptionKey::class.java).size)
            }
        }
    }

    @Test
    fun `imports the access profiles as DoorAccessPrivs unless one exists`() {
        // a person without PersNo on the controller, and a denied event with their Badge6
        val data = exampleData()
        // A person with only a Badge6 and a ShortName, so a lookup can match them only by Badge6.
        data.getAsJsonArray("Pers").add(JsonParser.parseString("""{"Badge6":"000300","ShortName":"No number"}"""))
        // A copy of the first event entry whose OptionalText holds that Badge6 plus a trailing
        // space, which the lookup has to ignore.
        data.getAsJsonArray("EventLog").add(data.getAsJsonArray("EventLog")[0].deepCopy().apply { asJsonObject.addProperty("OptionalText", "000300 ") })
        TestController(data).use { c ->
            TestPlatform(c.port).use { p ->
                p.run()
                // Three privs in total: the example platform already has OFFICE, and LAB and the
                // OSS profile are imported beside it.
                val privs = waitFor("3 DoorAccessPrivs") { p.query("from DoorAccessPriv", DoorAccessPriv::class.java).takeIf { it.size == 3 } }
                // The externalId is the controller-side index and the profile name, joined by a
                // colon.
                assertEquals(listOf("1:OFFICE", "1:LAB", "1:OSS1"), privs.map { it.externalId })
                // Only the two imported privs are checked for their tag, which is "xmp:" followed
                // by the externalId. OFFICE comes first and is not created again.
                assertEquals(listOf("xmp:1:LAB", "xmp:1:OSS1"), privs.drop(1).map { it.tag })
                // Imported priv names are the Controller's name, " - " and the profile name,
                // except that the OSS profile is named "OSS doors".
                assertEquals(listOf("XMP Example - LAB", "XMP Example - OSS doors"), privs.drop(1).map { it.getName() })
                // Five Evts: the four example logbook entries plus the added event. The added
                // event, "event:2", gets the name of the person matched by Badge6.
                assertEquals("No number", p.logEvts(5).single { it.externalId == "event:2" }.credHolderName)
            }
        }
    }

    @Test
    fun `pushes a cred holder with its card and profiles`() {
        TestController().use { c ->
            TestPlatform(c.port).use { p ->
                p.run()
                val api = c.api()
                // Person 1001 is the platform's cred holder, written to the controller after the
                // driver connects.
                val person = waitFor("person 1001") { api.getPersonnelByPersNo("1001") }
                assertEquals("Ada", person.preName)
                // The platform's PIN "42" arrives zero-padded to four digits.
                assertEquals("0042", person.pinCode)
                val card = api.getCardAssignmentsByPersNo("1001").single()
                // The card number 123456 becomes a 14-digit Badge14 by padding it with eight
                // leading zeros.
                assertEquals("00000000123456", card.badge14)
                // The card carries the same Badge6 as the person it belongs to.
                assertEquals(person.badge6, card.badge6)
                assertEquals(listOf("OFFICE"), waitFor("profiles") { api.getAssignedProfiles("1001").permanent.takeIf { it.isNotEmpty() } }.map { it.profileName })
            }
        }
    }

    @Test
    fun `updates an existing person and keeps their Badge6 and card`() {
        val data = exampleData()
        // A person 1001 with another Badge6 and PreName is already on the controller before the
        // driver connects.
        data.getAsJsonArray("Pers").add(JsonParser.parseString("""{"PersNo":"1001","Badge6":"000555","PreName":"Old"}"""))
        // It already has the card the platform would push, with the same Badge14.
        data.getAsJsonArray("AW146").add(JsonParser.parseString("""{"PersNo":"1001","Badge14":"00000000123456"}"""))
        TestController(data).use { c ->
            TestPlatform(c.port).use { p ->
                p.run()
                val api = c.api()
                // Waits for the platform's PreName "Ada" to replace "Old", which shows the record
                // was updated in place.
                val person = waitFor("person 1001 updated") { api.getPersonnelByPersNo("1001")?.takeIf { it.preName == "Ada" } }
                // The controller's Badge6 is kept, and the card still points at it.
                assertEquals("000555", person.badge6)
                assertEquals("000555", api.getCardAssignmentsByPersNo("1001").single().badge6)
            }
        }
    }

    @Test
    fun `writes nothing when READ_ONLY`() {
        TestController().use { c ->
            TestPlatform(c.port).use { p ->
                READ_ONLY = true
                try {
                    p.run()
                    // Waiting for the logbook Evts shows the driver has connected and polled
                    // before the test checks that no person was written.
                    p.logEvts(4)
                    assertNull(c.api().getPersonnelByPersNo("1001"))
                } finally {
                    READ_ONLY = false
                }
            }
        }
    }

    @Test
    fun `a changed cred resyncs its holder`() {
        TestController().use { c ->
            TestPlatform(c.port).use { p ->
                p.run()
                val api = c.api()
                waitFor("card 123456") { api.getCardAssignmentsByPersNo("1001").isNotEmpty() }
                // Changing only the card number on the platform is enough to make the driver push
                // the holder's card again.
                p.tx { s -> s.createQuery("from Cred", Cred::class.java).singleResult.cardPin!!.credNum = 654321 }
                waitFor("card 654321") { api.getCardAssignmentsByPersNo("1001").any { it.badge14 == "00000000654321" } }
            }
        }
    }

    @Test
    fun `a removed cred holder is deleted on the controller`() {
        TestController().use { c ->
            TestPlatform(c.port).use { p ->
                p.run()
                val api = c.api()
                waitFor("person 1001") { api.getPersonnelByPersNo("1001") }
                p.tx { s ->
                    s.createQuery("from PrivBinding", PrivBinding::class.java).list().forEach { s.delete(it) }
                    s.createQuery("from Cred", Cred::class.java).list().forEach { s.delete(it) }
                    s.createQuery("from CredHolder", CredHolder::class.java).list().forEach { s.delete(it) }
                }
                waitFor("person 1001 deleted") { api.getPersonnelByPersNo("1001") == null }
                // Deleting the person also leaves no card assignments under their PersNo.
                assertEquals(emptyList<Any>(), api.getCardAssignmentsByPersNo("1001"))
            }
        }
    }

    @Test
    fun `polls the logbooks into Evts once each, page after page`() {
        // 101 access entries: more than one page of 100
        val data = exampleData().apply { getAsJsonArray("AccessLog").let { log -> repeat(99) { log.add(log[0].deepCopy()) } } }
        TestController(data).use { c ->
            TestPlatform(c.port).use { p ->
                p.run()
                // Keyed by externalId; a size of 103 (101 access, 1 alarm, 1 event entry) shows
                // that every entry got its own id.
                val evts = p.logEvts(103).associateBy { it.externalId }
                assertEquals(103, evts.size)
                evts.getValue("access:1").let {
                    assertEquals(EvtCode.DOOR_ACCESS_GRANTED, it.evtCode)
                    assertEquals("Front door", it.devName)
                    // The credHolderIdNum is the entry's PersNo.
                    assertEquals("2001", it.credHolderIdNum)
                }
                evts.getValue("access:2").let {
                    // The second access entry has a code other than granted, so it is stored with
                    // an EXTERNAL subcode and that code as its text.
                    assertEquals(EvtSubCode.EXTERNAL, it.evtSubCode)
                    assertEquals("A7", it.externalSubCodeText)
                    assertEquals("READER12", it.devName)
                }
                assertEquals(EvtCode.TAMPER, evts.getValue("alarm:1").evtCode)
                evts.getValue("event:1").let {
                    assertEquals(EvtCode.DOOR_ACCESS_DENIED, it.evtCode)
                    // The text is the controller's text for the event ID, followed by the ID in
                    // brackets.
                    assertEquals("Access denied (XMP event 3)", it.externalSubCodeText)
                    // the person comes from the connect sync's cache, by the Badge6 in the optional text
                    assertEquals("2001", it.credHolderIdNum)
                }

                // a new driver polls from the start again: nothing is saved twice, the new entry once
                p.close()
                c.standIn.appendLog("AccessLog", exampleData().getAsJsonArray("AccessLog")[0].asJsonObject)
                p.run()
                // After a restart that reads from the start again, there are 104 distinct Evts:
                // the 103 old ones once each and the new one.
                assertEquals(104, p.logEvts(104).map { it.externalId }.distinct().size)
                // Gives the driver time for further polls, so a duplicate save would show up in
                // the count below.
                Thread.sleep(1500)
                assertEquals(104, p.query("from Evt where externalId is not null", Evt::class.java).size)

                // an entry that can't be converted fails the poll: the controller goes offline
                c.standIn.appendLog("AccessLog", exampleData().getAsJsonArray("AccessLog")[0].asJsonObject.apply { addProperty("EntryDateTime", "2026-12-01 08:10:00") })
                p.offline()
            }
        }
    }
}
