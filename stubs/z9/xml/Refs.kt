// Stand-in for the Z9 platform's object refs (the host program): each names its object in toString.
package z9.xml

import z9.om.cred.Cred
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.types.Controller
import z9.om.cred.encryptionkeys.EncryptionKeyRef as EncryptionKeyRefObj

open class Ref(private val type: String, var unid: Int? = null, var name: String? = null) {
    override fun toString() = "$type[unid=$unid" + (if (name != null) ", name=$name" else "") + "]"
}

class CredHolderRef() : Ref("CredHolder") {
    var externalId: String? = null

    constructor(credHolder: CredHolder) : this() {
        unid = credHolder.unid
        name = listOfNotNull(credHolder.first, credHolder.last).joinToString(" ")
    }
}

class CredRef(cred: Cred) : Ref("Cred", cred.unid, cred.cardPin?.credNum?.toString())

class DoorAccessPrivRef(priv: DoorAccessPriv) : Ref("DoorAccessPriv", priv.unid, priv.getName())

class EncryptionKeyRef(key: EncryptionKey) : Ref("EncryptionKey", key.unid, key.name)

class EncryptionKeyRefRef(ref: EncryptionKeyRefObj) : Ref("EncryptionKeyRef", ref.unid, ref.encryptionKey?.name)

class ControllerRef(controller: Controller) : Ref("Controller", controller.unid, controller.name)
