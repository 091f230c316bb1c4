// Stand-in for the Z9 platform's privileges (the host program): Priv, DoorAccessPriv and PrivBinding are Hibernate entities.
package z9.om.cred.priv

import java.util.Date
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import z9.om.Account
import org.hibernate.annotations.Proxy
import z9.om.credholder.CredHolder

enum class PrivType { DOOR }

@Entity
@Proxy(lazy = false)
abstract class Priv {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    private var name: String? = null
    @ManyToOne var account: Account? = null
    var expires: Date? = null
    abstract val privType: PrivType

    fun getName(): String? = name
    fun setName(name: String?) { this.name = name }
}

@Entity
class DoorAccessPriv : Priv() {
    var externalId: String? = null
    var tag: String? = null
    override val privType get() = PrivType.DOOR
}

@Entity
class PrivBinding {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    @ManyToOne var credHolder: CredHolder? = null
    @ManyToOne var priv: Priv? = null
    var effective: Date? = null
    var expires: Date? = null
}
