// Stand-in for the Z9 platform's API sync driver engine (the host program): one thread a Controller, which connects,
// reports its state, sends changed cred holders and creds, deletes removed ones and polls events.
package z9.drivers.apisync

import java.util.TimeZone
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.om.cred.Cred
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.xml.ControllerRef

const val LOOP_PAUSE_MILLIS = 1000L
const val PERIODIC_SYNC_INTERVAL_MILLIS = 60_000L

abstract class ApiSyncDriverBase<API, CACHE, D2A, SDI, PEI : ApiSyncPollEvtsIterator, EXT>(
    devPlatform: DevPlatform,
    private val driverName: String,
    private val devMod: DevMod,
    private val syncObjTypes: Array<SyncObjType>,
    syncObjSubTypes: Set<SyncObjSubType>,
    private val batchSizes: Map<SyncObjType, Int>,
    licenseDevPlatform: DevPlatform,
    private val evtPollInterval: Int,
    devStatePollInterval: Int,
    private val logger: Logger,
) {
    lateinit var daemonGlobals: Z9DaemonGlobals
    val dbFacade: DbFacade get() = daemonGlobals.dbFacade

    class ControllerState(controller: Controller) {
        val controllerUnid: Int? = controller.unid
        val controllerRef = ControllerRef(controller)
        val controllerAddress: String? = controller.address
        val controllerPort: Int? = controller.port
        val controllerUsername: String? = controller.username
        val controllerPassword: String? = controller.password
        val controllerDisableEncryption = controller.disableEncryption
        var controllerEncryptionKeyRef: EncryptionKeyRef? = controller.encryptionKeyRef
        val accountUnid: Int? = controller.account?.unid
        val accountRef: EvtAccountRef? = accountUnid?.let { EvtAccountRef(it) }
        val defaultTimeZone: String = controller.timeZone ?: TimeZone.getDefault().id
        val logPrefix = "[${controller.name}] "
        var connectionAttempts = 0
        var ext: Any? = null
        var api: Any? = null
        var cache: Any? = null
        var domain2api: Any? = null
        var pollEvtsIterator: Any? = null
        /** unid -> the version last sent (null: send again) and the sync state element, by type */
        val syncState = HashMap<SyncObjType, MutableMap<Int, Pair<Int?, SyncStateElement>>>()
    }

    abstract fun doConnect(controllerState: ControllerState)
    abstract fun reportOnline(controllerState: ControllerState)
    abstract fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?)
    abstract fun doMaintainConnect(controllerState: ControllerState)
    abstract fun doConnectSync(controllerState: ControllerState)
    abstract fun periodicSync(controllerState: ControllerState)
    abstract fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session)
    abstract fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement)
    abstract fun pollEvts(controllerState: ControllerState)

    /** Starts a thread in threadGroup for every enabled Controller of this driver's DevMod. */
    open fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        this.daemonGlobals = daemonGlobals
        val session = dbFacade.openSessionNoCache()
        val controllers = try {
            session.createQuery("from Controller where enabled = true and devMod = :m", Controller::class.java).setParameter("m", devMod).list()
        } finally {
            dbFacade.closeSession(session)
        }
        logger.info("$driverName: ${controllers.size} controller(s)")
        for (controller in controllers) {
            val controllerState = ControllerState(controller)
            Thread(threadGroup, { runController(controllerState) }, "$driverName ${controller.unid}").apply { isDaemon = true }.start()
        }
    }

    fun rewindObjVersionToForceSync(controllerState: ControllerState, syncObjType: SyncObjType, unids: Set<Int>) {
        val state = controllerState.syncState[syncObjType] ?: return
        for (unid in unids) state[unid]?.let { state[unid] = null to it.second }
    }

    private fun runController(controllerState: ControllerState) {
        while (!Thread.currentThread().isInterrupted) {
            try {
                doConnect(controllerState)
                controllerState.connectionAttempts = 0
                reportOnline(controllerState)
                doConnectSync(controllerState)
                var lastPeriodicSync = System.currentTimeMillis()
                var lastPoll = 0L
                while (true) {
                    doMaintainConnect(controllerState)
                    if (System.currentTimeMillis() - lastPeriodicSync >= PERIODIC_SYNC_INTERVAL_MILLIS) {
                        periodicSync(controllerState)
                        lastPeriodicSync = System.currentTimeMillis()
                    }
                    syncPass(controllerState)
                    if (System.currentTimeMillis() - lastPoll >= evtPollInterval) {
                        do pollEvts(controllerState) while ((controllerState.pollEvtsIterator as ApiSyncPollEvtsIterator?)?.hasMore() == true)
                        lastPoll = System.currentTimeMillis()
                    }
                    Thread.sleep(LOOP_PAUSE_MILLIS)
                }
            } catch (e: InterruptedException) {
                return
            } catch (e: CommOfflineReasonException) {
                logger.warn(controllerState.logPrefix + "offline (${e.commOfflineReason}): ${e.message}")
                offline(controllerState, e.commOfflineReason)
            } catch (e: Exception) {
                logger.warn(controllerState.logPrefix + "offline: $e")
                offline(controllerState, null)
            }
            controllerState.connectionAttempts++
            try {
                Thread.sleep(evtPollInterval.toLong())
            } catch (e: InterruptedException) {
                return
            }
        }
    }

    private fun offline(controllerState: ControllerState, reason: CommOfflineReason?) {
        try {
            reportOffline(controllerState, reason)
        } catch (e: Exception) {
            logger.warn(controllerState.logPrefix + "reportOffline: $e")
        }
    }

    /** Whether the conversion gave an element to send; Skip/Unconvertable are logged and leave it unsent. */
    private fun convert(controllerState: ControllerState, taskElement: ApiSyncTaskElement, conversion: () -> Unit): Boolean {
        try {
            conversion()
            return true
        } catch (e: SkipDomainObjectException) {
            logger.info(controllerState.logPrefix + "${taskElement.syncObjType} ${taskElement.objUnid} skipped: ${e.message}")
        } catch (e: UnconvertableDomainObjectException) {
            logger.warn(controllerState.logPrefix + "${taskElement.syncObjType} ${taskElement.objUnid} unconvertable: ${e.message}")
        }
        return false
    }

    private fun syncPass(controllerState: ControllerState) {
        for (syncObjType in syncObjTypes) {
            val state = controllerState.syncState.getOrPut(syncObjType) { HashMap() }
            val session = dbFacade.openSessionNoCache()
            try {
                val rows: Map<Int, Pair<Any, Int>> = when (syncObjType) {
                    SyncObjType.CRED_HOLDER -> session.createQuery("from CredHolder", CredHolder::class.java).list().associate { it.unid to (it to it.version) }
                    SyncObjType.CRED -> session.createQuery("from Cred", Cred::class.java).list().associate { it.unid to (it to it.version) }
                }
                val changed = rows.filter { (unid, row) -> state[unid]?.first != row.second }.entries.take(batchSizes[syncObjType] ?: Int.MAX_VALUE)
                for ((unid, row) in changed) {
                    val previous = state[unid]?.second
                    val taskElement = ApiSyncTaskElement(syncObjType, row.first, unid, previous, SyncUpdateSpec(previous?.remoteTag))
                    if (convert(controllerState, taskElement) { domain2ApiUpdate(controllerState, taskElement, session) }) {
                        executeSyncTaskElement(controllerState, taskElement)
                    }
                    state[unid] = row.second to SyncStateElement(taskElement.syncUpdateSpec?.remoteTag)
                }
                for (unid in state.keys - rows.keys) {
                    val taskElement = ApiSyncTaskElement(syncObjType, null, unid, state[unid]!!.second, null)
                    if (convert(controllerState, taskElement) { domain2ApiDelete(controllerState, taskElement, session) }) {
                        executeSyncTaskElement(controllerState, taskElement)
                    }
                    state.remove(unid)
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }
    }
}
