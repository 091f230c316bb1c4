// Stand-in for the Z9 platform's database facade (the host program): Hibernate 5.6 over H2, schema made by Hibernate.
package z9.db

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Hibernate
import org.hibernate.Session
import org.hibernate.SessionFactory
import org.hibernate.cfg.Configuration
import z9.db.devstatedelta.DevStateDelta
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.CredTemplate
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.DoorAccessPriv
import z9.om.cred.priv.Priv
import z9.om.cred.priv.PrivBinding
import z9.om.credholder.CredHolder
import z9.om.dev.types.Controller
import z9.om.evt.Evt

private val logger: Logger = LogManager.getLogger(DbFacade::class.java)

class DbFacade(jdbcUrl: String) {
    val sessionFactory: SessionFactory = Configuration()
        .setProperty("hibernate.connection.url", jdbcUrl)
        .setProperty("hibernate.connection.driver_class", "org.h2.Driver")
        .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
        .setProperty("hibernate.hbm2ddl.auto", "update")
        .apply {
            listOf(Account::class.java, Controller::class.java, CredHolder::class.java, Cred::class.java, CredTemplate::class.java,
                Priv::class.java, DoorAccessPriv::class.java, PrivBinding::class.java, EncryptionKey::class.java,
                EncryptionKeyRef::class.java, Evt::class.java).forEach { addAnnotatedClass(it) }
        }
        .buildSessionFactory()

    fun openSessionNoCache(): Session = sessionFactory.openSession()

    fun closeSession(session: Session) = closeSession(logger, session)

    fun <T> fullyLoad(obj: T): T = obj.also { Hibernate.initialize(it) }

    fun loadEncryptionKey(session: Session, ref: EncryptionKeyRef): EncryptionKey? =
        ref.encryptionKey?.let { session.get(EncryptionKey::class.java, it.unid) }

    fun saveEvt(logPrefix: String, session: Session, evtBuilder: EvtBuilder?) {
        if (evtBuilder == null) return
        session.save(evtBuilder.evt)
        if (logger.isDebugEnabled) logger.debug(logPrefix + "saved " + z9.util.Logging.evtToString(evtBuilder.evt))
    }

    /** Applies the deltas to the Controller row; a delta that changes it saves its Evt. */
    fun changeDevAspectState(logPrefix: String, controllerUnid: Int, vararg deltas: DevStateDelta) {
        val session = openSessionNoCache()
        try {
            session.beginTransaction()
            val controller = session.get(Controller::class.java, controllerUnid) ?: return
            for (delta in deltas) {
                val evtBuilder = delta.evtBuilder
                if (delta.applyTo(controller) && evtBuilder != null) {
                    evtBuilder.dev(controller)
                    evtBuilder.evtAccountRef(controller.account?.let { z9.om.evt.EvtAccountRef(it.unid) })
                    saveEvt(logPrefix, session, evtBuilder)
                }
            }
            flushAndCommit(session)
        } finally {
            closeSession(session)
        }
    }

    companion object {
        fun beginTransactionIfNotActive(session: Session) {
            if (!transactionActive(session)) session.beginTransaction()
        }

        fun transactionActive(session: Session) = session.transaction.isActive

        fun flushAndCommit(session: Session) {
            session.flush()
            session.transaction.commit()
        }

        fun flushAndCommitIfTransactionActive(session: Session) {
            if (transactionActive(session)) flushAndCommit(session)
        }

        fun closeSession(logger: Logger, session: Session) {
            try {
                if (transactionActive(session)) session.transaction.rollback()
                session.close()
            } catch (e: Exception) {
                logger.warn("closeSession: $e")
            }
        }

        fun findDoorAccessPrivByExternalIdAndAccount(session: Session, externalId: String, accountUnid: Int?): DoorAccessPriv? =
            session.createQuery("from DoorAccessPriv where externalId = :e and " + (if (accountUnid == null) "account is null" else "account.unid = :a"), DoorAccessPriv::class.java)
                .setParameter("e", externalId)
                .apply { if (accountUnid != null) setParameter("a", accountUnid) }
                .list().firstOrNull()

        fun listCredHolderByIdNum(session: Session, idNum: String, accountUnid: Int?): List<CredHolder> =
            session.createQuery("from CredHolder where idNum = :i" + (if (accountUnid == null) "" else " and account.unid = :a"), CredHolder::class.java)
                .setParameter("i", idNum)
                .apply { if (accountUnid != null) setParameter("a", accountUnid) }
                .list()

        fun findCredTemplateByTag(session: Session, tag: String): CredTemplate? = findCredTemplateByTagAndAccount(session, tag, null)

        fun findCredTemplateByTagAndAccount(session: Session, tag: String, accountUnid: Int?): CredTemplate? =
            session.createQuery("from CredTemplate where tag = :t and " + (if (accountUnid == null) "account is null" else "account.unid = :a"), CredTemplate::class.java)
                .setParameter("t", tag)
                .apply { if (accountUnid != null) setParameter("a", accountUnid) }
                .list().firstOrNull()

        fun findDuplicateEvt(session: Session, evt: Evt): Evt? {
            if (evt.externalId == null) return null
            return session.createQuery("from Evt where externalId = :e and controllerUnid = :c", Evt::class.java)
                .setParameter("e", evt.externalId)
                .setParameter("c", evt.controllerUnid)
                .list().firstOrNull()
        }

        /** The PIN of a cred: its own, else its holder's. */
        fun getPin(cred: Cred): String? = cred.cardPin?.pin ?: cred.credHolder?.pin

        /** The priv bindings that reach a cred: those of its holder. */
        fun getPrivBindings(cred: Cred): List<PrivBinding> = cred.credHolder?.getPrivBindings() ?: emptyList()

        fun getTimeZone(controller: Controller, defaultTimeZone: String): String = controller.timeZone ?: defaultTimeZone
    }
}
