// Stand-in for the Z9 platform's sync model (the host program).
package z9.om.sync

enum class SyncObjType { CRED_HOLDER, CRED }

enum class SyncObjSubType { CRED_DOOR }

/** What the sync state keeps of an object sent to a device: its remote tag. */
class SyncStateElement(val remoteTag: String?)
