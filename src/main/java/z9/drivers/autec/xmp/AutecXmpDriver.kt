/*
 * Connects the daemon to an XMP controller through its REST API and keeps credential holders,
 * access profiles and logbook events in step with the database. doConnect must run first. It logs
 * in, pinning the server certificate on first use when TLS validation fails, and puts the API
 * client, a Domain2AutecXmp converter and a fresh AutecXmpApiCache on the ControllerState, which
 * later methods cast back out. doConnectSync and periodicSync create a DoorAccessPriv per
 * controller profile. The domain2Api methods and executeSyncTaskElement push holders with their
 * cards and profiles, and pollEvts advances logbook cursors and saves deduplicated Evts. The cache
 * is read and written under synchronized blocks.
 */
package z9.drivers.autec.xmp

import java.net.URI
import java.security.cert.CertPathBuilderException
import java.security.cert.X509Certificate
import java.util.UUID
import org.hibernate.Session
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.db.devstatedelta.DataDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.SkipDomainObjectException
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncDriverBase
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.TunnelHttpClientHelper
import z9.drivers.apisync.TunnelableAddressParser
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.autec.xmp.api.AutecXmpApi
import z9.drivers.autec.xmp.api.AutecXmpApiInvocationException
import z9.drivers.autec.xmp.api.HttpClientProvider
import z9.drivers.autec.xmp.api.om.AccessProfileHeader
import z9.drivers.autec.xmp.api.om.CardAssignmentRecord
import z9.drivers.autec.xmp.api.om.OssAccessProfile
import z9.drivers.autec.xmp.api.om.PersonnelRecord
import z9.drivers.autec.xmp.api.om.PersonnelRecordWithCardsAndProfiles
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.cred.Cred
import z9.om.cred.encryptionkeys.EncryptionKey
import z9.om.cred.encryptionkeys.EncryptionKeyRef
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller
import z9.om.evt.EvtCode
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.SSLUtil
import z9.xml.CredHolderRef
import z9.xml.DoorAccessPrivRef
import z9.xml.EncryptionKeyRefRef
import org.apache.logging.log4j.Logger
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(AutecXmpDriver::class.java, "z9.drivers.autec.xmp", "AutecXmpDriver")
/**
 * Read once from the AutecXmpDriver.READ_ONLY system property when this file's top-level
 * properties are initialised, and only the exact text "true" enables it. While it is true,
 * executeSyncTaskElement_CRED_HOLDER logs instead of sending most writes, but the local cache is
 * still updated. A personnel record that does not yet exist is skipped as a whole. Being a var, it
 * can be switched at runtime.
 */
var READ_ONLY = NullSafe.equals(System.getProperty("AutecXmpDriver.READ_ONLY", "false"), "true")

/**
 * Handed to ApiSyncDriverBase as its event poll interval argument.
 */
const val EVT_POLL_INTERVAL = 5000
/**
 * Default for the constructor's devStatePollInterval, which is passed straight to
 * ApiSyncDriverBase.
 */
const val DEV_STATE_POLL_INTERVAL = 0

/**
 * Driver for the AUTEC_XMP platform built on ApiSyncDriverBase, parameterised with the API client,
 * cache, converter, a selective-delete iterator type, the logbook cursor type and the
 * per-controller extension. Only CRED_HOLDER and CRED objects are declared for sync, with the
 * CRED_DOOR subtype, each with the value 100 in the per-type map.
 */
@NoObfuscate(reason=NoObfuscateReason.REFLECTION)
class AutecXmpDriver(
    devStatePollInterval: Int = DEV_STATE_POLL_INTERVAL,
) : ApiSyncDriverBase<
        AutecXmpApi,
        AutecXmpApiCache,
        Domain2AutecXmp,
        UnusedApiSyncSelectiveDeleteIterator,
        AutecXmpPollEvtsIterator,
        AutecXmpControllerStateExtension
>(
    DevPlatform.AUTEC_XMP,
    "Autec Babylon XMP Driver",
    DevMod.IO_CONTROLLER_AUTEC_XMP_BABYLON_INTEGRATION,
    arrayOf(
        SyncObjType.CRED_HOLDER,
        SyncObjType.CRED,
    ),
    setOf(SyncObjSubType.CRED_DOOR),
    mapOf(
        SyncObjType.CRED_HOLDER to 100,
        SyncObjType.CRED to 100,
    ),
    DevPlatform.AUTEC_XMP,
    EVT_POLL_INTERVAL,
    devStatePollInterval,
    logger
) {
    // Consulted only in doConnect, where a true value is logged as a warning and passed to
    // HttpClientProvider.getClient. In AutecXmpApi.buildClient, a pinned certificate takes
    // precedence over it.
    private var trustAllCerts = false
    // Enables the first-use pinning branch in doConnect. On a certificate-path failure with no
    // pinned certificate and a direct connection, the server certificate is fetched and saved. If
    // this were false, that branch would rethrow the failure instead.
    private val pinCertFirstTime = true

    // Falls back to one thread when the daemon config leaves numExecutorThreads unset.
    fun getNumExecutorThreads(): Int {
        return daemonGlobals.daemonConfig.autecXmpDriverConfig.numExecutorThreads ?: 1
    }

     override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        super.run(daemonGlobals, threadGroup)
    }

    // Builds and authenticates the API client for one controller and installs it, with converter
    // and cache, on controllerState. Validation failures are thrown as CommOfflineReasonException
    // carrying a NETWORK or AUTHENTICATION reason. controllerState.api is assigned only after
    // login succeeds. A repeat call reuses the existing extension but always replaces api,
    // domain2api and cache.
    override fun doConnect(controllerState: ControllerState) {
        val autecXmpDriverConfig = daemonGlobals.daemonConfig.autecXmpDriverConfig

        if (controllerState.ext == null) {  // could be non-null if this is a subsequent doConnect call
            controllerState.ext = AutecXmpControllerStateExtension()
        }

        // The extension is always an AutecXmpControllerStateExtension here, because it is created
        // just above when absent. It receives babylonInfo and versionInfo during login.
        @Suppress("UNCHECKED_CAST")
        val ext = controllerState.ext as AutecXmpControllerStateExtension

        // host
        if (controllerState.controllerAddress.isNullOrBlank()) {
            // A null or blank address is treated as a network fault, before any parsing or HTTP
            // work.
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, "Controller address is not set")
        }

        // Accept either a plain host or a tunnel-service address of the form
        // `<host>@<gatewayId>`. TunnelableAddressParser handles both shapes uniformly.
        val parsed = try {
            // Yields the host and, for a host@gatewayId address, the gateway. isTunneled on the
            // result decides certificate handling below.
            TunnelableAddressParser.parse(controllerState.controllerAddress)
        } catch (e: IllegalArgumentException) {
            // Unparseable addresses become NETWORK offline reasons, keeping the parser's message
            // or a fixed text when it has none.
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, e.message ?: "invalid controller address", e)
        }

        // controllerDisableEncryption selects plain http. The same flag decides the ENCRYPTED or
        // UNENCRYPTED state that reportOnline records.
        val connectionScheme = if (controllerState.controllerDisableEncryption) "http" else "https"
        val configuredPort = controllerState.controllerPort

        val baseUrl = try {
            // For tunneled addresses the helper builds the URL from tunnelServiceUrl. An
            // IllegalStateException from it, such as a missing tunnel-service URL, is mapped to a
            // NETWORK offline reason.
            TunnelHttpClientHelper.computeBaseUrl(
                parsed = parsed,
                configuredPort = configuredPort,
                connectionScheme = connectionScheme,
                tunnelServiceUrl = autecXmpDriverConfig.tunnelServiceUrl,
            )
        } catch (e: IllegalStateException) {
            throw CommOfflineReasonException(CommOfflineReason.NETWORK, e.message ?: "tunnel-service URL not configured", e)
        }

        // credentials
        val username = controllerState.controllerUsername ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "Controller username is not set")
        // A missing username or password is reported as AUTHENTICATION rather than NETWORK, and
        // stops the connect before any request is made.
        val password = controllerState.controllerPassword ?: throw CommOfflineReasonException(CommOfflineReason.AUTHENTICATION, "Controller password is not set")

        if (trustAllCerts) {
            logger.warn(controllerState.logPrefix + "trustAllCerts=true")
        }

        // No pinned certificate is used while tunneled.
        var pinnedCertificate = when {
            parsed.isTunneled -> null
            else -> loadPinnedCertificate(controllerState)
        }

        if (pinnedCertificate == null) {
            if (logger.isDebugEnabled) {
                logger.debug(controllerState.logPrefix + "pinnedCertificate=null")
            }
        } else {
            // controllerEncryptionKeyRef is non-null here, because loadPinnedCertificate returns a
            // certificate only when that ref is set.
            logger.info(controllerState.logPrefix + "pinnedCertificate loaded from " + EncryptionKeyRefRef(controllerState.controllerEncryptionKeyRef!!))
        }

        // First client, carrying the stored pin if any and the configured port. It is replaced
        // below if first-use pinning happens.
        var httpClient = HttpClientProvider.getClient(
            trustAllCerts = trustAllCerts,
            pinnedCertificate = pinnedCertificate,
            parsedAddress = parsed,
            port = configuredPort,
            scheme = connectionScheme,
        )

        var api = AutecXmpApi(
            client = httpClient,
            baseUrl = baseUrl,
            username = username,
            password = password,
            logPrefix = controllerState.logPrefix
        )

        // getBabylonInfo and getVersionInfo need no bearer token and run before plainLogin, so a
        // TLS failure can surface from any of the three calls. reportOnline later dereferences the
        // babylonInfo set here.
        try {
            ext.babylonInfo = api.getBabylonInfo()
            logger.info(controllerState.logPrefix + "babylonInfo: ${ext.babylonInfo}")
            ext.versionInfo = api.getVersionInfo()
            logger.info(controllerState.logPrefix + "versionInfo: ${ext.versionInfo}")

            api.plainLogin()
            // OK
        } catch (e: AutecXmpApiInvocationException) {
            // Only an AutecXmpApiInvocationException whose direct cause is a
            // CertPathBuilderException can lead to pinning. Every other such exception is
            // rethrown, and other exception types, including HttpStatusCodeException, are not
            // caught here at all.
            if (e.cause == null || e.cause !is CertPathBuilderException) {
                throw e
            }
            // Tunnel-routed controllers never get a pin. The failure is logged with host and
            // gateway and rethrown.
            if (parsed.isTunneled) {
                logger.warn(
                    controllerState.logPrefix + "plainLogin: " + e + " " + e.cause +
                        " - will not pin certificate because controller is tunnel-routed (" +
                        parsed.host + "@" + parsed.gatewayId + "); fix the tunnel-service trust chain instead"
                )
                throw e
            }
            // A stored pin that still fails validation is never overwritten here; the failure is
            // rethrown.
            if (pinnedCertificate != null) {
                // already pinned, but still not trusted
                logger.warn(controllerState.logPrefix + "plainLogin: " + e + " " + e.cause + " - will not pin certificate because controllerEncryptionKeyRef=" + EncryptionKeyRefRef(controllerState.controllerEncryptionKeyRef!!))
                throw e
            }
            if (!pinCertFirstTime) {
                logger.warn(controllerState.logPrefix + "plainLogin: " + e + " " + e.cause + " - will not pin certificate because pinCertFirstTime=false")
                throw e
            }
            logger.warn(controllerState.logPrefix + "plainLogin: " + e + " " + e.cause + " - will pin certificate because controllerEncryptionKeyRef=null")

            val uri = URI(baseUrl)
            val host = uri.host
            val port = if (uri.port == -1) 443 else uri.port
            logger.info(controllerState.logPrefix + "Fetching certificate from $host:$port")
            // Retrieves the certificate the server presents at host:port, so it can be stored as
            // the pin.
            val cert = SSLUtil.fetchServerCertificate(host, port)
            if (logger.isTraceEnabled) {
                logger.trace(controllerState.logPrefix + "Fetched certificate from $host:$port: $cert")
            }

            // Save the cert as an EncryptionKey and EncryptionKeyRef
            pinCertificate(controllerState, cert)
            // Reloads through the controllerEncryptionKeyRef that pinCertificate just set, so the
            // pin used below is read the same way later connects will read it.
            pinnedCertificate = loadPinnedCertificate(controllerState)
            if (pinnedCertificate == null) {
                logger.warn(controllerState.logPrefix + "pinnedCertificate=null after loadPinnedCertificate")
                throw e
            }
            logger.info(controllerState.logPrefix + "pinnedCertificate loaded from " + EncryptionKeyRefRef(controllerState.controllerEncryptionKeyRef!!))
            logger.info(controllerState.logPrefix + "Creating AutecXmpApi using pinned Certificate")
            // Second client, with the same settings but the new pin and the port taken from
            // baseUrl. It and the new API object replace the first pair for the retry.
            httpClient = HttpClientProvider.getClient(
                trustAllCerts = trustAllCerts,
                pinnedCertificate = pinnedCertificate,
                parsedAddress = parsed,
                port = port,
                scheme = connectionScheme,
            )
            api = AutecXmpApi(
                client = httpClient,
                baseUrl = baseUrl,
                username = username,
                password = password,
                logPrefix = controllerState.logPrefix
            )
            logger.info(controllerState.logPrefix + "Invoking plainLogin using pinned Certificate")
            // The retry repeats all three calls with the pinned client. Any failure now propagates
            // out of the catch block and ends the connect attempt.
            ext.babylonInfo = api.getBabylonInfo()
            logger.info(controllerState.logPrefix + "babylonInfo: ${ext.babylonInfo}")
            ext.versionInfo = api.getVersionInfo()
            logger.info(controllerState.logPrefix + "versionInfo: ${ext.versionInfo}")
            api.plainLogin()
            // OK
        }

        // Logged only on the first attempt, judged by connectionAttempts being 0.
        if (controllerState.connectionAttempts == 0) {
            logger.info(controllerState.logPrefix + "Connected.")
        }

        // Assigned only after login succeeded. Every later method casts controllerState.api to
        // AutecXmpApi and relies on its bearer token.
        controllerState.api = api

        if (logger.isDebugEnabled) logger.debug(controllerState.logPrefix + "AutecXmpApi: using timezone: ${controllerState.defaultTimeZone}")
        // Converter used by domain2ApiUpdate and pollEvts. Timestamps sent to and read from the
        // controller are rendered in the controller's defaultTimeZone.
        controllerState.domain2api = Domain2AutecXmp(
            timeZone=controllerState.defaultTimeZone,
            logPrefix=controllerState.logPrefix,
        )

        // A new, empty cache on every connect. doConnectSync fills it, and pollEvts and
        // CRED_HOLDER sync read and update it.
        controllerState.cache = AutecXmpApiCache(logPrefix=controllerState.logPrefix)
    }

    // Marks the controller ONLINE with a CONTROLLER_ONLINE event, records the encryption state
    // from the disableEncryption flag, and stores babylonInfo.n3Version as SOFTWARE_VERSION. It
    // needs controllerUnid and ext.babylonInfo, the latter set during doConnect. Without them the
    // !! checks throw.
    override fun reportOnline(controllerState: ControllerState) {
        @Suppress("UNCHECKED_CAST")
        val ext = controllerState.ext as AutecXmpControllerStateExtension

        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid!!.toInt(),
            CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.CONTROLLER_ONLINE)),
            CommEncryptionStateDelta(
                if (controllerState.controllerDisableEncryption) CommEncryptionState.UNENCRYPTED else CommEncryptionState.ENCRYPTED,
            ),
            DataDelta(DevAspect.SOFTWARE_VERSION, ext.babylonInfo!!.n3Version),
        )
    }

    // Marks the controller OFFLINE with a CONTROLLER_OFFLINE event. The reason may be null and is
    // passed through as given.
    override fun reportOffline(controllerState: ControllerState, commOfflineReason: CommOfflineReason?) {
        dbFacade.changeDevAspectState(
            controllerState.logPrefix,
            controllerState.controllerUnid!!.toInt(),
            CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.CONTROLLER_OFFLINE)),
            CommOfflineReasonDelta(commOfflineReason),
        )
    }

    override fun doMaintainConnect(controllerState: ControllerState) {
    }

    // Initial sync after connect. Profiles are fetched first, so a paging error there ends the
    // sync before personnel are read. Personnel are then paged in and each person is looked up in
    // detail for the log, the personnel cache is filled, and finally missing DoorAccessPrivs are
    // created. Only the cache fill and the DoorAccessPriv creation change state; the per-person
    // lookups are diagnostics.
    override fun doConnectSync(controllerState: ControllerState) {
        val api = controllerState.api as AutecXmpApi
        val cache = controllerState.cache as AutecXmpApiCache

        val allAccessProfiles: List<AccessProfileHeader> = getAllAccessProfiles(controllerState)
        val allOssAccessProfiles: List<OssAccessProfile> = getAllOssAccessProfiles(controllerState)

        // Fetch paginated list of all Personnel
        val personnelDatabaseSize = api.getPersonnelDatabaseSize()
        logger.info(controllerState.logPrefix + "doConnectSync: personnelDatabaseSize: $personnelDatabaseSize")
        // When the controller reports no used personnel entries, paging and cache filling are
        // skipped, leaving the cache from doConnect empty.
        if (personnelDatabaseSize.used > 0) {
            val allPersonnelRecords: MutableList<PersonnelRecord> = mutableListOf()
            var pageNum = 1
            val pageSize = 10 // can be adjusted if needed
            // Paging stops at the first short page. With 23 records, pages 1 and 2 return 10 each
            // and page 3 returns 3, ending the loop. With exactly 20, a third, empty page is
            // requested to detect the end. Exceptions from a page propagate and abort the sync.
            while (true) {
                val page = api.getPersonnelPage(page = pageNum, pageSize = pageSize)
                logger.info(controllerState.logPrefix + "doConnectSync: Personnel: page $pageNum: ${page.size}")
                allPersonnelRecords.addAll(page)
                if (page.size < pageSize) break
                pageNum++
            }
            // Diagnostic pass in which each lookup has its own try block. One failing request is
            // logged, and the next lookup or person still runs.
            for (p: PersonnelRecord in allPersonnelRecords) {
                logger.info(controllerState.logPrefix + " $p")

                // Records without persNo skip these lookups, but they are still cached under
                // badge6 below.
                val pNo = p.persNo ?: continue

                // Card Assignment (lookup by persNo)
                try {
                    // A blank persNo makes getCardAssignmentsByPersNo throw
                    // IllegalArgumentException, which this catch also absorbs.
                    val cards = api.getCardAssignmentsByPersNo(pNo)
                    for (cr: CardAssignmentRecord in cards) {
                        logger.info(controllerState.logPrefix + "   CardAssignment: $cr")
                    }
                } catch (e: Exception) {
                    logger.warn(controllerState.logPrefix + "   Failed to fetch card assignments for $pNo: ${e.message}")
                }

                // Card Assignment by Badge6; a record without badge6 skips the remaining lookups
                try {
                    val badge = p.badge6 ?: continue
                    val cardsByBadge = api.getCardAssignmentsByBadge6(badge)
                    for (cr: CardAssignmentRecord in cardsByBadge) {
                        logger.info(controllerState.logPrefix + "   CardAssignment by Badge6: $cr")
                    }
                } catch (e: Exception) {
                    logger.warn(controllerState.logPrefix + "   Failed to fetch card assignments for Badge6=${p.badge6}: ${e.message}")
                }

                // Extended Fields
                try {
                    val extFields = api.getExtendedPersonnelRecord(pNo)
                    logger.info(controllerState.logPrefix + "   ExtendedFields: $extFields")
                } catch (e: Exception) {
                    logger.warn(controllerState.logPrefix + "   Failed to fetch extended fields for $pNo: ${e.message}")
                }

                // Assigned Profiles
                try {
                    // Nulls in the permanent and temporary lists are dropped only for the log
                    // line.
                    val assigned = api.getAssignedProfiles(pNo)
                    logger.info(controllerState.logPrefix + "   Assigned Profiles: Permanent=${assigned.permanent.filterNotNull()} Temporary=${assigned.temporary.filterNotNull()}")
                } catch (e: Exception) {
                    logger.warn(controllerState.logPrefix + "   Failed to fetch assigned profiles for $pNo: ${e.message}")
                }
            }

            // Filled under the cache's monitor, because Domain2AutecXmp.toEvtBuilder and
            // CRED_HOLDER sync read and write the same maps under the same lock. A later record
            // with the same persNo or badge6 replaces an earlier one.
            synchronized(cache) {
                for (pr in allPersonnelRecords) {
                    pr.persNo?.let { cache.personnelRecordByPersNo.put(it, pr) }
                    pr.badge6?.let { cache.personnelRecordByBadge6.put(it, pr) }
                }
            }
        }

        // Runs after the personnel work, reusing the profile lists fetched at the start.
        syncAccessProfiles(controllerState, allAccessProfiles, allOssAccessProfiles)
    }

    // Periodic work only re-reads profiles and creates missing DoorAccessPrivs. Personnel and the
    // cache are not refreshed here.
    override fun periodicSync(controllerState: ControllerState) {
        logger.info(controllerState.logPrefix + "doPeriodicSync")
        val allAccessProfiles: List<AccessProfileHeader> = getAllAccessProfiles(controllerState)
        val allOssAccessProfiles: List<OssAccessProfile> = getAllOssAccessProfiles(controllerState)

        syncAccessProfiles(controllerState, allAccessProfiles, allOssAccessProfiles)
    }

    // Returns every access profile header, or an empty list when the profile database reports no
    // used entries. The page size of 10 is within getAccessProfilesPage's 1..100 limit.
    private fun getAllAccessProfiles(controllerState: ControllerState): List<AccessProfileHeader> {
        val api = controllerState.api as AutecXmpApi
        // Fetch paginated list of all Access Profiles
        val accessProfileDatabaseSize = api.getProfileDatabaseSize()
        logger.info(controllerState.logPrefix + "getAllAccessProfiles: profileDatabaseSize: $accessProfileDatabaseSize")
        if (accessProfileDatabaseSize.used > 0) {
            val allAccessProfiles = mutableListOf<AccessProfileHeader>()

            // Try to fetch just the first page for debugging
            try {
                // Extra call with default arguments (page 1, size 10), used only for logging. Its
                // failure is only warned about, while errors in the real loop below propagate.
                val testPage: List<AccessProfileHeader> = api.getAccessProfilesPage()
                logger.info(controllerState.logPrefix + "getAllAccessProfiles: Profile (Headers): page: ${testPage.size}")
                for (ap in testPage) {
                    logger.info(" " + ap.toString()) // Print the first page for inspection
                }
            } catch (e: Exception) {
                logger.warn(controllerState.logPrefix + "getAllAccessProfiles: Unable to query Profile (Headers) (page): $e")
            }

            // Fetch paginated list of all Access Profiles
            var pageNum = 1
            val pageSize = 10 // can be adjusted if needed
            // Same short-page termination as the personnel loop. The used count only decides
            // whether to page at all and does not set the number of pages.
            while (true) {
                val page = api.getAccessProfilesPage(page = pageNum, pageSize = pageSize)
                logger.info(controllerState.logPrefix + "getAllAccessProfiles: Profile (Headers): page $pageNum: ${page.size}")
                allAccessProfiles.addAll(page)
                if (page.size < pageSize) break
                pageNum++
            }

            return allAccessProfiles
        }

        return emptyList<AccessProfileHeader>()
    }

    // Same shape as getAllAccessProfiles, for OSS profiles, against the ProfO endpoints and their
    // 1..100 page-size limit.
    private fun getAllOssAccessProfiles(controllerState: ControllerState): List<OssAccessProfile> {
        val api = controllerState.api as AutecXmpApi
        // Fetch paginated list of all OSS Access Profiles
        val ossAccessProfileDatabaseSize = api.getOssProfileDatabaseSize()
        logger.info(controllerState.logPrefix + "getAllOssAccessProfiles: ossProfileDatabaseSize: $ossAccessProfileDatabaseSize")
        if (ossAccessProfileDatabaseSize.used > 0) {
            val allOssAccessProfiles = mutableListOf<OssAccessProfile>()

            // Try to fetch just the first page for debugging
            try {
                val testPage: List<OssAccessProfile> = api.getOssAccessProfilesPage()
                logger.info(controllerState.logPrefix + "getAllOssAccessProfiles: OSS Profiles: page: ${testPage.size}")
                for (ap in testPage) {
                    logger.info(" " + ap.toString()) // Print the first page for inspection
                }
            } catch (e: Exception) {
                logger.warn(controllerState.logPrefix + "getAllOssAccessProfiles: Unable to query OSS Profile (page): $e")
            }

            // Fetch paginated list of all OSS Access Profiles
            var pageNum = 1
            val pageSize = 10 // can be adjusted if needed
            while (true) {
                val page = api.getOssAccessProfilesPage(page = pageNum, pageSize = pageSize)
                logger.info(controllerState.logPrefix + "getAllOssAccessProfiles: OSS Profiles: page $pageNum: ${page.size}")
                allOssAccessProfiles.addAll(page)
                if (page.size < pageSize) break
                pageNum++
            }

            return allOssAccessProfiles
        }

        return emptyList<OssAccessProfile>()
    }

    // Creates a DoorAccessPriv for each access and OSS profile that has no DoorAccessPriv with a
    // matching externalId in the controller's account. Existing ones are left untouched, and
    // nothing is deleted or renamed. The externalId format used here is what
    // Domain2AutecXmp.toProfileName later splits to recover the profile name.
    private fun syncAccessProfiles(controllerState: ControllerState, allAccessProfiles: List<AccessProfileHeader>, allOssAccessProfiles: List<OssAccessProfile>) {
        // One no-cache session serves both loops. A transaction is begun only when the first new
        // DoorAccessPriv is saved.
        val session = dbFacade.openSessionNoCache()
        try {
            // retrieve Account from Controller, in case we need it
            val account: Account? = if (controllerState.accountUnid != null) session.load(Account::class.java, controllerState.accountUnid) else null

            // For each access profile, check we have a DoorAccessPriv in the database corresponding to the profileName
            for (ap: AccessProfileHeader in allAccessProfiles) {
                logger.info(controllerState.logPrefix + "syncAccessProfiles: AccessProfile: $ap")

                // Profiles without a name are skipped, since the name is the key part of the
                // externalId.
                val profileName = ap.profileName ?: continue
                // Account unid 7 and profile P1 give "7:P1"; without an account the result is
                // ":P1". Domain2AutecXmp.toProfileName takes everything after the first colon, so
                // a name such as "A:B" comes back intact.
                val externalId = if (account != null) "${account.unid}:$profileName" else ":$profileName"

                // Looked up by externalId within the controller's account, so a profile already
                // saved by an earlier sync is skipped.
                val existingDoorAccessPriv: DoorAccessPriv? = DbFacade.findDoorAccessPrivByExternalIdAndAccount(
                    session = session,
                    externalId = externalId,
                    accountUnid = controllerState.accountUnid
                )
                // An existing DoorAccessPriv is left as it is, even if the profile's description
                // has changed since.
                if (existingDoorAccessPriv != null) {
                    logger.info(controllerState.logPrefix + "syncAccessProfiles: DoorAccessPriv found for externalId=$externalId: ${DoorAccessPrivRef(existingDoorAccessPriv)}")
                    continue
                }
                logger.info(controllerState.logPrefix + "syncAccessProfiles: DoorAccessPriv not found for externalId=$externalId")

                // A blank or missing description falls back to the profile name, giving for
                // example "Lobby - P1" for a controller named Lobby and profile P1.
                val profileDescription = if (!ap.description.isNullOrBlank()) ap.description else profileName
                val doorAccessPrivName = "${controllerState.controllerRef.name} - $profileDescription"

                val doorAccessPriv = DoorAccessPriv()
                doorAccessPriv.setName(doorAccessPrivName)
                doorAccessPriv.externalId = externalId
                // The tag repeats the externalId behind an "xmp:" prefix, for example "xmp:7:P1".
                doorAccessPriv.tag = "xmp:$externalId"
                doorAccessPriv.account = account

                // Begins the transaction lazily, so a sync that creates nothing never opens one.
                DbFacade.beginTransactionIfNotActive(session)
                session.save(doorAccessPriv)
                logger.info(controllerState.logPrefix + "syncAccessProfiles: DoorAccessPriv saved for $profileName: ${
                    DoorAccessPrivRef(
                        doorAccessPriv
                    )
                }")
            }

            // For each OSS access profile, check we have a DoorAccessPriv in the database
            for (ossAp: OssAccessProfile in allOssAccessProfiles) {
                // OSS profiles use the same externalId format as access profiles, so a name
                // present in both lists maps to one externalId.
                logger.info(controllerState.logPrefix + "syncAccessProfiles: OssAccessProfile: $ossAp")

                val profileName = ossAp.profileName ?: continue
                val externalId = if (account != null) "${account.unid}:$profileName" else ":$profileName"

                val existingDoorAccessPrivOss: DoorAccessPriv? = DbFacade.findDoorAccessPrivByExternalIdAndAccount(
                    session = session,
                    externalId = externalId,
                    accountUnid = controllerState.accountUnid
                )
                if (existingDoorAccessPrivOss != null) {
                    logger.info(controllerState.logPrefix + "syncAccessProfiles: DoorAccessPriv found for OSS externalId=$externalId: ${DoorAccessPrivRef(existingDoorAccessPrivOss)}")
                    continue
                }
                logger.info(controllerState.logPrefix + "syncAccessProfiles: DoorAccessPriv not found for OSS externalId=$externalId")

                val profileDescription = if (!ossAp.description.isNullOrBlank()) ossAp.description else profileName
                val doorAccessPrivName = "${controllerState.controllerRef.name} - $profileDescription"

                val doorAccessPriv = DoorAccessPriv()
                doorAccessPriv.setName(doorAccessPrivName)
                doorAccessPriv.externalId = externalId
                doorAccessPriv.tag = "xmp:$externalId"
                doorAccessPriv.account = account

                DbFacade.beginTransactionIfNotActive(session)
                session.save(doorAccessPriv)
                logger.info(controllerState.logPrefix + "syncAccessProfiles: DoorAccessPriv saved for OSS $profileName: ${
                    DoorAccessPrivRef(
                        doorAccessPriv
                    )
                }")
            }

            // Commits only after both loops finish. An exception in either loop skips this commit,
            // and the session is closed in finally.
            DbFacade.flushAndCommitIfTransactionActive(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Converts a pending domain object into the value executeSyncTaskElement will send. For CRED
    // the value is just the holder's unid. For CRED_HOLDER it is a full
    // PersonnelRecordWithCardsAndProfiles, and conversion exceptions from Domain2AutecXmp
    // propagate to the caller. Any other type gets null, which makes executeSyncTaskElement return
    // without acting.
    override fun domain2ApiUpdate(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        val domain2api = controllerState.domain2api as Domain2AutecXmp

        taskElement.apiUpdate = when (taskElement.syncObjType) {
            SyncObjType.CRED -> {
                val cred = taskElement.obj as Cred
                // A credential without a holder yields null, so the task does nothing.
                cred.credHolder?.unid
            }
            SyncObjType.CRED_HOLDER -> {
                val credHolder = taskElement.obj as CredHolder
                // May throw SkipDomainObjectException or UnconvertableDomainObjectException, for
                // example when the holder has no idNum or no convertible credential.
                domain2api.toPersonnelRecordWithCardsAndProfiles(credHolder)
            }
            else -> {
                logger.info(controllerState.logPrefix + "domain2ApiUpdate: ${taskElement.syncObjType}: no apiUpdate")
                null
            }
        }
        if (taskElement.apiUpdate == null) {
            logger.info(controllerState.logPrefix + "domain2ApiUpdate: ${taskElement.syncObjType}: no apiUpdate")
        } else {
            logger.info(controllerState.logPrefix + "domain2ApiUpdate: ${taskElement.syncObjType}: ${taskElement.apiUpdate}")
        }
    }

    // Only CRED_HOLDER deletions are expressed, as a CredHolderRef whose externalId is the sync
    // state's remoteTag. The update path stores persNo as that tag, and without a tag nothing is
    // deleted on the controller.
    override fun domain2ApiDelete(controllerState: ControllerState, taskElement: ApiSyncTaskElement, session: Session) {
        val syncStateElement: SyncStateElement? = taskElement.syncStateElement
        val remoteTag = syncStateElement?.remoteTag
        if (remoteTag == null) {
            if (logger.isTraceEnabled) {
                logger.trace(controllerState.logPrefix + "domain2ApiDelete: remoteTag is null")
            }
        }

        taskElement.apiDelete = when (taskElement.syncObjType) {
            SyncObjType.CRED_HOLDER -> {
                if (remoteTag == null) {
                    null
                } else {
                    CredHolderRef().apply {
                        this.unid = taskElement.objUnid
                        this.externalId = remoteTag
                    }
                }
            }
            else -> {
                null
            }
        }
        if (taskElement.apiDelete == null) {
            logger.info(controllerState.logPrefix + "domain2ApiDelete: apiDelete is null for ${taskElement.syncObjType}")
        }
    }

    // Dispatches by object type after logging. A task with neither an update nor a delete value
    // returns early, and types other than CRED and CRED_HOLDER are ignored.
    override fun executeSyncTaskElement(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        if (taskElement.apiUpdate == null && taskElement.apiDelete == null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate and apiDelete both null")
            return
        }
        if (taskElement.apiUpdate != null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiUpdate: ${taskElement.apiUpdate}, syncUpdateSpec=${taskElement.syncUpdateSpec}")
        } else {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement: syncObjType=${taskElement.syncObjType}, apiDelete: ${taskElement.apiDelete}")
        }

   	    when (taskElement.syncObjType) {
            SyncObjType.CRED -> executeSyncTaskElement_CRED(controllerState, taskElement)
            SyncObjType.CRED_HOLDER -> executeSyncTaskElement_CRED_HOLDER(controllerState, taskElement)
            else -> {
                // nothing to do here
            }
        }
    }

    // A credential is not sent by itself. Its holder's unid is passed to
    // rewindObjVersionToForceSync for CRED_HOLDER, whose update carries every convertible card of
    // the holder. A null unid does nothing.
    private fun executeSyncTaskElement_CRED(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        // apiUpdate holds the holder unid that domain2ApiUpdate stored for CRED.
        val credHolderUnid = taskElement.apiUpdate as Int?
        if (credHolderUnid != null) {
            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED credHolderUnid=$credHolderUnid")
            rewindObjVersionToForceSync(controllerState, SyncObjType.CRED_HOLDER, setOf(credHolderUnid))
            return
        }
    }

    // Applies one holder update, one delete, or both. Updates are keyed by persNo. An existing
    // record is updated in place, keeping its badge6, with cards matched by badge14 and assigned
    // profiles rewritten; otherwise the person, cards and profiles are created. Cards on the
    // controller that are absent from the update are not removed. The delete removes the person by
    // persNo and drops both cache entries.
    private fun executeSyncTaskElement_CRED_HOLDER(controllerState: ControllerState, taskElement: ApiSyncTaskElement) {
        // Both values may be present. The update is applied before the delete.
        val credHolderUpdate = taskElement.apiUpdate as PersonnelRecordWithCardsAndProfiles?
        val credHolderDelete = taskElement.apiDelete as CredHolderRef?

        val api = controllerState.api as AutecXmpApi
        val cache = controllerState.cache as AutecXmpApiCache

        if (credHolderUpdate != null) {
            if (taskElement.syncUpdateSpec == null) {
                logger.warn(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: taskElement.syncUpdateSpec is null")

                // TODO XXX should populate with the remote tag from subsequent creations and write to sync state
            }
            // Records persNo as the remote tag, so a later delete can address the record. When
            // syncUpdateSpec is null, no tag is stored.
            taskElement.syncUpdateSpec?.remoteTag = credHolderUpdate.personnelRecord.persNo

            // persNo comes from credHolder.idNum, which Domain2AutecXmp requires, so it is set on
            // every update built there.
            val persNo = credHolderUpdate.personnelRecord.persNo!!

            // Returns null when the controller answers RecordNotFound. Card assignments are
            // fetched only when the person exists.
            val existingPersonnelRecord = api.getPersonnelByPersNo(persNo)
            val existingCardAssignmentRecords = if (existingPersonnelRecord != null) api.getCardAssignmentsByPersNo(persNo) else emptyList()

            if (existingPersonnelRecord != null) {
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: existing personnel record found for persNo=$persNo")

                // XXX if a badge is replace, you will have a new badge6

                val updatePersonnelRecord = credHolderUpdate.personnelRecord.copy(
                    // keep the existing badge6
                    badge6 = existingPersonnelRecord.badge6,
                )

                if (READ_ONLY) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: READ_ONLY=true, not updating personnel record for persNo=$persNo")
                } else {
                    api.updatePersonnelByPersNo(persNo, updatePersonnelRecord)
                }

                // The cache is updated even under READ_ONLY, so event conversion sees the intended
                // record.
                synchronized(cache) {
                    cache.personnelRecordByPersNo.put(persNo, updatePersonnelRecord)
                    updatePersonnelRecord.badge6?.let { cache.personnelRecordByBadge6.put(it, updatePersonnelRecord) }
                }

                // Card Assignments
                for (cardAssignmentRecord: CardAssignmentRecord in credHolderUpdate.cardAssignmentRecords) {
                    // Matching is by badge14 only, which Domain2AutecXmp zero-pads to 14
                    // characters. A card whose number changed is therefore treated as new.
                    val existingCardAssignmentRecord = existingCardAssignmentRecords.firstOrNull { it.badge14 == cardAssignmentRecord.badge14 }
                    if (existingCardAssignmentRecord != null) {
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: existing card assignment record found for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}")

                        // XXX ignoring other changes
                        if (READ_ONLY) {
                            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: READ_ONLY=true, not updating card assignment record for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}")
                        } else {
                            // The record read from the controller is written back unchanged. The
                            // incoming record's other fields are not applied.
                            api.updateCardAssignmentByRecordId(existingCardAssignmentRecord.recordId!!, existingCardAssignmentRecord)
                        }
                    } else {
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: no existing card assignment record found for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}, creating")

                        if (READ_ONLY) {
                            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: READ_ONLY=true, not creating card assignment record for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}")
                        } else {
                            val createdCardAssignmentRecord = api.addCardAssignmentRecord(cardAssignmentRecord)
                            logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: created card assignment record for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}, recordId=${createdCardAssignmentRecord.recordId}")
                        }
                    }
                }

                // Extended Fields
                // TODO XXX not implemented since we don't support this currently

                // Profiles
                if (READ_ONLY) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: READ_ONLY=true, not updating assigned profiles for persNo=$persNo")
                } else {
                    // Domain2AutecXmp builds AssignedProfiles with a null recordId, and
                    // updateAssignedProfiles rejects that. The controller's personnel recordId is
                    // therefore copied in.
                    api.updateAssignedProfiles(persNo, credHolderUpdate.assignedProfiles.copy(recordId = existingPersonnelRecord.recordId))
                }
            } else {
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: no existing personnel record foundfor persNo=$persNo")

                if (READ_ONLY) {
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: READ_ONLY=true, not creating personnel record for persNo=$persNo")
                } else {
                    // The order is fixed: the person is created first, then the cards, then the
                    // profiles, using the recordId returned by this create.
                    val createdPersonnelRecord = api.addPersonnelRecord(credHolderUpdate.personnelRecord)
                    logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: created personnel record for persNo=$persNo, recordId=${createdPersonnelRecord.recordId}")

                    synchronized(cache) {
                        // Both keys are read from the controller's response with !!. A response
                        // lacking persNo or badge6 throws before any cards or profiles are added.
                        cache.personnelRecordByPersNo.put(createdPersonnelRecord.persNo!!, createdPersonnelRecord)
                        cache.personnelRecordByBadge6.put(createdPersonnelRecord.badge6!!, createdPersonnelRecord)
                    }

                    // Card Assignments
                    for (cardAssignmentRecord: CardAssignmentRecord in credHolderUpdate.cardAssignmentRecords) {
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: creating card assignment record for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}")

                        // Cards and profiles in this path have no READ_ONLY checks of their own;
                        // the outer READ_ONLY test already skips the whole creation.
                        val createdCardAssignmentRecord = api.addCardAssignmentRecord(cardAssignmentRecord)
                        logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: created card assignment record for persNo=$persNo, badge14=${cardAssignmentRecord.badge14}, recordId=${createdCardAssignmentRecord.recordId}")
                    }

                    // Extended Fields
                    // TODO XXX not implemented since we don't support this currently

                    // Profiles
                    api.updateAssignedProfiles(persNo, credHolderUpdate.assignedProfiles.copy(recordId = createdPersonnelRecord.recordId))
                }
            }
        }

        if (credHolderDelete != null) {
            // externalId carries the remoteTag that domain2ApiDelete copied, that is, the persNo.
            val persNo = credHolderDelete.externalId!!

            if (READ_ONLY) {
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: READ_ONLY=true, not deleting personnel record for persNo=$persNo")
            } else {
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: deleting personnel record for persNo=$persNo")
                // Only the personnel delete is sent; no separate card-assignment request follows.
                api.deletePersonnelByPersNo(persNo)

                // as near as I can tell, deleting personnel deletes card assignments too
                logger.info(controllerState.logPrefix + "executeSyncTaskElement_CRED_HOLDER: deleted card assignments for persNo=$persNo")

                // badge6 is taken from the cached record before it is removed. Without a cached
                // record, any badge6 entry stays in the cache.
                synchronized(cache) {
                    val cachedPersonnelRecord = cache.personnelRecordByPersNo[persNo]

                    cache.personnelRecordByPersNo.remove(persNo)
                    if (cachedPersonnelRecord != null) {
                        cache.personnelRecordByBadge6.remove(cachedPersonnelRecord.badge6)
                    }
                }
            }
         }
    }

    // Reads up to 100 entries from each of the access, alarm and event logbooks, advances the
    // per-logbook cursors, and saves the converted, deduplicated Evts in one transaction. On any
    // exception during conversion or saving, the cursor object is discarded and the error
    // rethrown. The next call then starts with a new AutecXmpPollEvtsIterator.
    override fun pollEvts(controllerState: ControllerState) {
        val api = controllerState.api as AutecXmpApi

        // Created on first use and again after a failure reset below. It holds a record/offset
        // cursor for each logbook and the hasMore flag.
        if (controllerState.pollEvtsIterator == null) {
            controllerState.pollEvtsIterator = AutecXmpPollEvtsIterator()
        }

        @Suppress("UNCHECKED_CAST")
        val pollEvtsIterator: AutecXmpPollEvtsIterator = controllerState.pollEvtsIterator as AutecXmpPollEvtsIterator

        // TODO instead of paging forward completely for Evts to create, only fetch most recent pages (based on LastEventIndex)
        // in order to catch up quickly to the current time instead of having to go through all the pages

        // TODO This may force us to go to a database representation of Evts unfortunately

        val pageSize = 100

        // 100 is the largest number getAccessLogPage accepts. The three logbooks are read
        // independently, each from its own record and offset.
        val accessLogs = api.getAccessLogPage(
            record = pollEvtsIterator.accessLogRecord,
            offset = pollEvtsIterator.accessLogOffset,
            number = pageSize,
        )
        if (!accessLogs.isEmpty()) {
            logger.info("${controllerState.logPrefix}Access Logs: ${accessLogs.size}")
        } else {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}Access Logs: ${accessLogs.size}")
            }
        }
        for (al in accessLogs) {
            logger.info("${controllerState.logPrefix} ${al}")
        }

        val alarms = api.getAlarmLogPage(
            record = pollEvtsIterator.alarmLogRecord,
            offset = pollEvtsIterator.alarmLogOffset,
            number = pageSize,
        )
        if (!alarms.isEmpty()) {
            logger.info("${controllerState.logPrefix}Alarm Logs: ${alarms.size}")
        } else {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}Alarm Logs: ${alarms.size}")
            }
        }
        for (alr in alarms) {
            logger.info("${controllerState.logPrefix} ${alr}")
        }

        // TODO Event Logs "This feature has not yet been implemented"
        val events = api.getEventLogPage(
            record = pollEvtsIterator.eventLogRecord,
            offset = pollEvtsIterator.eventLogOffset,
            number = pageSize,
        )
        if (!events.isEmpty()) {
            logger.info("${controllerState.logPrefix}Event Logs: ${events.size}")
        } else {
            if (logger.isDebugEnabled) {
                logger.debug("${controllerState.logPrefix}Event Logs: ${events.size}")
            }
        }
        for (event in events) {
            logger.info("${controllerState.logPrefix} ${event}")
        }

        // Cursors advance before any database work, so entries dropped later in this call are not
        // read again. Only the catch block below resets them.
        if (!accessLogs.isEmpty()) {
            val lastAccessLog = accessLogs.last()
            pollEvtsIterator.accessLogRecord = lastAccessLog.nextRecord
            // A last record with nextRecord 3, nextOffset null and offset 41 leaves the cursor at
            // record 3, offset 42.
            pollEvtsIterator.accessLogOffset = lastAccessLog.nextOffset ?: (lastAccessLog.offset + 1)
        }
        if (!alarms.isEmpty()) {
            val lastAlarmLog = alarms.last()
            pollEvtsIterator.alarmLogRecord = lastAlarmLog.nextRecord
            pollEvtsIterator.alarmLogOffset = lastAlarmLog.nextOffset ?: (lastAlarmLog.offset + 1)
        }
        if (!events.isEmpty()) {
            val lastEvent = events.last()
            pollEvtsIterator.eventLogRecord = lastEvent.nextRecord
            pollEvtsIterator.eventLogOffset = lastEvent.nextOffset ?: (lastEvent.offset + 1)
        }

        // True when any logbook returned a full page of 100, signalling that more entries may be
        // waiting.
        pollEvtsIterator.hasMore = (accessLogs.size == pageSize) || (alarms.size == pageSize) || (events.size == pageSize)

        // When nothing was read, no database session is opened.
        if (accessLogs.isEmpty() && alarms.isEmpty() && events.isEmpty()) {
            if (logger.isDebugEnabled) {
                logger.debug(controllerState.logPrefix + "No new logs")
            }
            return
        }

        val domain2api = controllerState.domain2api as Domain2AutecXmp
        val cache = controllerState.cache as AutecXmpApiCache

        val logPrefix = controllerState.logPrefix

        val session = dbFacade.openSessionNoCache()
        try {
            // One transaction covers every save in this poll.
            DbFacade.beginTransactionIfNotActive(session)

            // If the controller row is gone, the method returns without saving. The cursors have
            // already moved past these entries.
            val controller: Controller? = session.get(Controller::class.java, controllerState.controllerUnid)
            if (controller == null) {
                logger.info(logPrefix + "pollEvts: controller not found")
                return
            }

            val controllerUnid = controller.unid

            if (logger.isTraceEnabled) logger.trace(logPrefix + "pollEvts")

            val evtBuilders: MutableList<EvtBuilder> = ArrayList<EvtBuilder>()

            // Each record converts on its own. SkipDomainObjectException is logged at info and
            // UnconvertableDomainObjectException at warn, and either drops only that record. Other
            // exceptions reach the outer catch and reset the cursors.
            for (al in accessLogs) {
                try {
                    val evtBuilder: EvtBuilder? = domain2api.toEvtBuilder(
                        r = al,
                        dbFacade = dbFacade,
                        session = session,
                        cache = cache,
                        controller = controller,
                        accountRef = controllerState.accountRef
                    )
                    if (evtBuilder != null) {
                        evtBuilders.add(evtBuilder)
                    }
                } catch (e: SkipDomainObjectException) {
                    logger.info(logPrefix + "pollEvts: offending AccessLog: " + al) // XXX debug
                    logger.info(logPrefix + "pollEvts: toEvtBuilder: " + e)
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn(logPrefix + "pollEvts: offending AccessLog: " + al) // XXX debug
                    logger.warn(logPrefix + "pollEvts: toEvtBuilder: " + e)
                }
            }

            for (al in alarms) {
                try {
                    val evtBuilder: EvtBuilder? = domain2api.toEvtBuilder(
                        r = al,
                        dbFacade = dbFacade,
                        session = session,
                        cache = cache,
                        controller = controller,
                        accountRef = controllerState.accountRef
                    )
                    if (evtBuilder != null) {
                        evtBuilders.add(evtBuilder)
                    }
                } catch (e: SkipDomainObjectException) {
                    logger.info(logPrefix + "pollEvts: offending AlarmLog: " + al) // XXX debug
                    logger.info(logPrefix + "pollEvts: toEvtBuilder: " + e)
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn(logPrefix + "pollEvts: offending AlarmLog: " + al) // XXX debug
                    logger.warn(logPrefix + "pollEvts: toEvtBuilder: " + e)
                }
            }

            for (event in events) {
                try {
                    val evtBuilder: EvtBuilder? = domain2api.toEvtBuilder(
                        r = event,
                        dbFacade = dbFacade,
                        session = session,
                        cache = cache,
                        controller = controller,
                        accountRef = controllerState.accountRef
                    )
                    if (evtBuilder != null) {
                        evtBuilders.add(evtBuilder)
                    }
                } catch (e: SkipDomainObjectException) {
                    logger.info(logPrefix + "pollEvts: offending EventLog: " + event) // XXX debug
                    logger.info(logPrefix + "pollEvts: toEvtBuilder: " + e)
                } catch (e: UnconvertableDomainObjectException) {
                    logger.warn(logPrefix + "pollEvts: offending EventLog: " + event) // XXX debug
                    logger.warn(logPrefix + "pollEvts: toEvtBuilder: " + e)
                }
            }

            // Evts lacking an account get the controller's account before the duplicate check, so
            // the check compares the final account.
            val evtBuildersFinal = ArrayList<EvtBuilder>()
            for (evtBuilder in evtBuilders) {
                // Evts without an account are associated with the Controller's Account
                if ((evtBuilder.evt.evtAccountRef == null) && controllerState.accountRef != null) {
                    evtBuilder.evtAccountRef(controllerState.accountRef)
                }

                // The duplicate check runs before any Evt of this batch is saved. Evts already
                // stored by an earlier poll, for example after a cursor reset, are skipped.
                val dedupEvt = DbFacade.findDuplicateEvt(session, evtBuilder.evt)
                val dupeEvt: Boolean
                if (dedupEvt != null) {
                    // Already exists, so duplicate
                    if (logger.isTraceEnabled) {
                        logger.trace(controllerState.logPrefix + "pollEvts: duplicate Evt (skipping):  " + Logging.evtToString(evtBuilder.evt))
                        logger.trace(controllerState.logPrefix + "pollEvts: duplicate of existing Evt: " + Logging.evtToString(dedupEvt))
                    }

                    dupeEvt = true
                } else {
                    // No duplicate Evt found, so we can add it to the list of Evts to save
                    if (logger.isTraceEnabled) {
                        logger.trace(controllerState.logPrefix + "pollEvts: no duplicate found for Evt: " + Logging.evtToString(evtBuilder.evt))
                    }

                    dupeEvt = false
                }
                if (!dupeEvt) {
                    if (logger.isDebugEnabled) {
                        logger.debug(logPrefix + "pollEvts: will save Evt: " + Logging.evtToString(evtBuilder.evt))
                    }
                    evtBuildersFinal.add(evtBuilder)
                }
            }

            for (evtBuilder in evtBuildersFinal) {
                if (logger.isTraceEnabled) logger.trace(logPrefix + "pollEvts: saving Evt: " + Logging.evtToString(evtBuilder.evt))
                dbFacade.saveEvt(
                    logPrefix,
                    session,
                    evtBuilder
                )
            }

            // Commits only if a transaction is still active.
            if (DbFacade.transactionActive(session)) {
                DbFacade.flushAndCommit(session)
            }
        } catch (e: Exception) {
            logger.error(logPrefix + "pollEvts: Evts not saved, polling from the start again: $e", e)
            controllerState.pollEvtsIterator = null
            throw e
        } finally {
            // The static closeSession variant takes this file's logger.
            DbFacade.closeSession(logger, session)
        }
    }

    // Stores a certificate as the controller's pin: an EncryptionKey holding its encoded bytes and
    // an EncryptionKeyRef pointing at it, both on the controller's account when there is one.
    // controllerState.controllerEncryptionKeyRef is set to the fully loaded ref before commit, so
    // loadPinnedCertificate can read it straight away.
    private fun pinCertificate(controllerState: ControllerState, certificate: X509Certificate) {
        val session = dbFacade.openSessionNoCache()
        try {
            session.beginTransaction()

            // Built with the fixed arguments shown and a random UUID string. The bytes come from
            // certificate.encoded, which is what KeystoreUtil.parseX509Certificate reads back.
            val encryptionKey = EncryptionKey("CERT_RSA", 2048, UUID.randomUUID().toString(), certificate.encoded)

            val account: Account? = if (controllerState.accountUnid != null) session.load(Account::class.java, controllerState.accountUnid) else null

            encryptionKey.account = account

            session.save(encryptionKey)
            logger.info(controllerState.logPrefix + "pinCertificate: saved " + z9.xml.EncryptionKeyRef(encryptionKey))

            val encryptionKeyRef = EncryptionKeyRef(encryptionKey)
            encryptionKeyRef.account = account

            session.save(encryptionKeyRef)
            logger.info(controllerState.logPrefix + "pinCertificate: saved " + EncryptionKeyRefRef(encryptionKeyRef))

            controllerState.controllerEncryptionKeyRef = dbFacade.fullyLoad(encryptionKeyRef)

            DbFacade.flushAndCommit(session)
        } finally {
            dbFacade.closeSession(session)
        }
    }

    // Returns the pinned certificate for the controller's encryption key ref, or null when no ref
    // is set. A ref whose key cannot be loaded throws IllegalStateException, and unparseable bytes
    // are logged and rethrown, so doConnect fails rather than connecting without the pin.
    private fun loadPinnedCertificate(controllerState: ControllerState): X509Certificate? {
        val controllerEncryptionKeyRef = controllerState.controllerEncryptionKeyRef
        if (controllerEncryptionKeyRef == null) {
            logger.debug(controllerState.logPrefix + "loadPinnedCertificate: controllerEncryptionKeyRef=null")
            return null
        }

        logger.info(controllerState.logPrefix + "loadPinnedCertificate: controllerEncryptionKeyRef=" + EncryptionKeyRefRef(controllerEncryptionKeyRef))

        // Load the EncryptionKey by Ref ID
        val session = dbFacade.openSessionNoCache()
        try {
            val encryptionKey = dbFacade.loadEncryptionKey(session, controllerEncryptionKeyRef)

            // Should never happen, but just in case
            if (encryptionKey == null) throw IllegalStateException("Unable to load EncryptionKey referenced by " + EncryptionKeyRefRef(controllerEncryptionKeyRef))

            val pinnedCertificate: X509Certificate
            try {
                pinnedCertificate = KeystoreUtil.parseX509Certificate(encryptionKey.bytes)
            } catch (e: Exception) {
                logger.error(controllerState.logPrefix + "loadPinnedCertificate: parseX509Certificate failed: $e", e)
                throw e
            }

            return pinnedCertificate
        } finally {
            dbFacade.closeSession(session)
        }
    }
}
