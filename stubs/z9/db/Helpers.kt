// Stand-in for the Z9 platform's database helpers (the host program): IntUniqueComparator and UniqueNameHelper.
package z9.db

import org.hibernate.Session
import z9.om.cred.priv.Priv
import z9.om.dev.types.Controller

/** Orders objects by their int unid. */
class IntUniqueComparator : Comparator<Priv> {
    override fun compare(o1: Priv, o2: Priv) = o1.unid.compareTo(o2.unid)
}

object UniqueNameHelper {
    /** Appends " (n)" to a Controller's name until no other Controller has it. */
    fun ensureNameUnique_Dev(controller: Controller, session: Session) {
        val base = controller.name ?: return
        var n = 1
        while (session.createQuery("from Controller where name = :n", Controller::class.java).setParameter("n", controller.name).list().isNotEmpty()) {
            controller.name = "$base (${++n})"
        }
    }
}
