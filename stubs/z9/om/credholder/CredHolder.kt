// Stand-in for the Z9 platform's CredHolder (the host program): a Hibernate entity whose version changes with it.
package z9.om.credholder

import java.util.Date
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import javax.persistence.OneToMany
import javax.persistence.Version
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.priv.PrivBinding

@Entity
class CredHolder {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    @Version var version: Int = 0
    var idNum: String? = null
    var first: String? = null
    var last: String? = null
    var pin: String? = null
    var enabled: Boolean = true
    var effective: Date? = null
    var expires: Date? = null
    @ManyToOne var account: Account? = null
    @OneToMany(mappedBy = "credHolder") var creds: MutableList<Cred> = mutableListOf()
    @OneToMany(mappedBy = "credHolder") private var privBindings: MutableList<PrivBinding> = mutableListOf()

    fun getPrivBindings(): List<PrivBinding> = privBindings
}
