/*
 * Checks AutecXmpDevPlatformInfoHolder, loaded by name through reflection. It maps only the XMP
 * Babylon integration template type to its factory. Template data generated for that type fails
 * with IllegalStateException on an empty database, which the test name ties to the licence check.
 * The same factory's data for another type fails with IllegalArgumentException.
 */
package z9.platform.autec.xmp

import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.db.DbFacade
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.types.Controller
import z9.platform.DevPlatformInfoHolder

class AutecXmpDevPlatformInfoHolderTest {
    private val factories = (Class.forName("z9.platform.autec.xmp.AutecXmpDevPlatformInfoHolder").getDeclaredConstructor().newInstance() as DevPlatformInfoHolder).getInstance().factories

    @Test
    fun `maps the Babylon integration template type to its factory`() {
        assertEquals(mapOf(DevCreationTemplateType.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION to DevCreationTemplateData_AUTEC_XMP.Factory::class.java), factories)
    }

    @Test
    fun `the creation template checks the licence first and refuses other types`() {
        val factory = factories.values.single().getDeclaredConstructor().newInstance()
        // A fresh, empty in-memory database, so nothing in it can satisfy the checks.
        DbFacade("jdbc:h2:mem:${UUID.randomUUID()}").openSessionNoCache().use { session ->
            for ((type, error) in mapOf(DevCreationTemplateType.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION to IllegalStateException::class.java,
                DevCreationTemplateType.IO_CONTROLLER_OTHER to IllegalArgumentException::class.java)) {
                val data = factory.createTemplateData(1, "en", factory.createDevCreationTemplateParams(type), emptyList())
                // Only the exception's exact class is compared, so a subclass would fail the test.
                assertEquals(error, assertThrows<Exception> { data.generateData(session, Node(), Controller(), null) }.javaClass)
            }
        }
    }
}
