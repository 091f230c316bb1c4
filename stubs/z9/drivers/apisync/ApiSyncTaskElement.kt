// Stand-in for the Z9 platform's API sync elements (the host program).
package z9.drivers.apisync

import z9.om.sync.SyncObjType
import z9.om.sync.SyncStateElement

/** One object to send to a device (obj set) or to delete from it (obj null). */
class ApiSyncTaskElement(
    val syncObjType: SyncObjType,
    val obj: Any?,
    val objUnid: Int,
    val syncStateElement: SyncStateElement?,
    val syncUpdateSpec: SyncUpdateSpec?,
) {
    var apiUpdate: Any? = null
    var apiDelete: Any? = null
}

/** What an update leaves in the sync state: the remote tag the device knows the object by. */
class SyncUpdateSpec(var remoteTag: String?)

interface ApiSyncPollEvtsIterator {
    fun hasMore(): Boolean
}

class UnusedApiSyncSelectiveDeleteIterator
