// Stand-in for the Z9 platform's Account and Node (the host program); Account is a Hibernate entity.
package z9.om

import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import org.hibernate.annotations.Proxy

@Entity
@Proxy(lazy = false)
class Account {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    var name: String? = null
}

class Node
