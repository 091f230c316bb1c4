// Stand-in for the Z9 platform's device state enums (the host program).
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }

enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }

enum class CommOfflineReason { NETWORK, AUTHENTICATION }

enum class DevAspect { SOFTWARE_VERSION }
