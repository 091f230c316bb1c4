// Stand-in for the Z9 platform's encryption keys (the host program): EncryptionKey and EncryptionKeyRef are Hibernate entities.
package z9.om.cred.encryptionkeys

import javax.persistence.Column
import javax.persistence.Entity
import javax.persistence.GeneratedValue
import javax.persistence.GenerationType
import javax.persistence.Id
import javax.persistence.ManyToOne
import z9.om.Account

@Entity
class EncryptionKey() {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    var keyType: String? = null
    var keySize: Int = 0
    var name: String? = null
    @Column(length = 16384) var bytes: ByteArray = ByteArray(0)
    @ManyToOne var account: Account? = null

    constructor(keyType: String, keySize: Int, name: String, bytes: ByteArray) : this() {
        this.keyType = keyType
        this.keySize = keySize
        this.name = name
        this.bytes = bytes
    }
}

@Entity
class EncryptionKeyRef() {
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) var unid: Int = 0
    @ManyToOne var encryptionKey: EncryptionKey? = null
    @ManyToOne var account: Account? = null

    constructor(encryptionKey: EncryptionKey) : this() {
        this.encryptionKey = encryptionKey
    }
}
