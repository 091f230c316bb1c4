// Stand-in for the Z9 platform's Controller (the host program): a Hibernate entity with the connection
// settings the driver engine reads and the state that changeDevAspectState writes.
package z9.om.dev.types

import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.ManyToOne
import javax.persistence.Transient
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.dev.Dev
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState

@Entity
class Controller : Dev() {
    var enabled: Boolean = false
    @Enumerated(EnumType.STRING) var devMod: DevMod? = null
    @Enumerated(EnumType.STRING) var devPlatform: DevPlatform? = null
    @Enumerated(EnumType.STRING) var devSubType: DevSubType? = null
    @Enumerated(EnumType.STRING) var devUse: DevUse? = null
    var address: String? = null
    var port: Int? = null
    var username: String? = null
    var password: String? = null
    var disableEncryption: Boolean = false
    @ManyToOne var encryptionKeyRef: EncryptionKeyRef? = null
    @ManyToOne var account: Account? = null
    var timeZone: String? = null
    var ignoreDaylightSavings: Boolean? = null
    @Enumerated(EnumType.STRING) var commState: CommState? = null
    @Enumerated(EnumType.STRING) var commOfflineReason: CommOfflineReason? = null
    @Enumerated(EnumType.STRING) var commEncryptionState: CommEncryptionState? = null
    var softwareVersion: String? = null

    @Transient val devConfig = Config()
    @Transient val controllerConfig = Config()
    @Transient var physicalParent: Dev? = null
    @Transient var node: Node? = null

    class Config {
        var devCreationTemplateType: DevCreationTemplateType? = null
        var language: String? = null
        var isDevInitiatesConnection = false
    }
}
