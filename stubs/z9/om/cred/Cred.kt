// Stand-in for the Z9 platform's credential model (the host program): Cred and CredTemplate are Hibernate entities.
package z9.om.cred

import java.util.Date
import javax.persistence.Embeddable
import javax.persistence.Embedded
import javax.persistence.Entity
import javax.persistence.EnumType
import javax.persistence.Enumerated
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import javax.persistence.Transient
import javax.persistence.Version
import z9.om.Account
import z9.om.cred.datalayout.DataLayout
import z9.om.credholder.CredHolder

enum class CredTechnology { AUTEC_XMP, WIEGAND }

@Entity
class Cred {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    @Version var version: Int = 0
    @ManyToOne var credHolder: CredHolder? = null
    @ManyToOne var credTemplate: CredTemplate? = null
    @Embedded var cardPin: CardPin? = null
    @Embedded var allowedPrivTypes: AllowedPrivTypes? = null
    var enabled: Boolean = true
    var effective: Date? = null
    var expires: Date? = null
}

@Embeddable
class CardPin {
    var credNum: Long? = null
    var pin: String? = null
}

@Embeddable
class AllowedPrivTypes {
    var door: Boolean? = null
}

@Entity
class CredTemplate {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    var tag: String? = null
    var name: String? = null
    @ManyToOne var account: Account? = null
    @Embedded var cardPinTemplate: CardPinTemplate? = null
    @Transient var dataLayout: DataLayout? = null
}

@Embeddable
class CardPinTemplate {
    @Enumerated(EnumType.STRING) var credTechnology: CredTechnology? = null
    var credNumHex: Boolean? = null
}
