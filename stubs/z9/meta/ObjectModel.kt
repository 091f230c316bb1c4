// Stand-in for the Z9 platform's ObjectModel (the host program).
package z9.meta

import org.hibernate.Hibernate

object ObjectModel {
    /** Casts a possibly proxied Hibernate object to its real class. */
    fun <T> proxySafeCast(obj: Any, clazz: Class<T>): T = clazz.cast(Hibernate.unproxy(obj))
}
