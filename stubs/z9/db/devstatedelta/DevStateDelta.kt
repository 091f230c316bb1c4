// Stand-in for the Z9 platform's device state deltas (the host program): each changes one aspect of a Controller.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspect
import z9.om.dev.types.Controller

abstract class DevStateDelta(val evtBuilder: EvtBuilder? = null) {
    /** @return whether the Controller changed */
    abstract fun applyTo(controller: Controller): Boolean
}

class CommStateDelta(private val commState: CommState, evtBuilder: EvtBuilder) : DevStateDelta(evtBuilder) {
    override fun applyTo(controller: Controller) = (controller.commState != commState).also { controller.commState = commState }
}

class CommOfflineReasonDelta(private val reason: CommOfflineReason?) : DevStateDelta() {
    override fun applyTo(controller: Controller) = (controller.commOfflineReason != reason).also { controller.commOfflineReason = reason }
}

class CommEncryptionStateDelta(private val state: CommEncryptionState) : DevStateDelta() {
    override fun applyTo(controller: Controller) = (controller.commEncryptionState != state).also { controller.commEncryptionState = state }
}

class DataDelta(private val devAspect: DevAspect, private val value: String?) : DevStateDelta() {
    override fun applyTo(controller: Controller) = when (devAspect) {
        DevAspect.SOFTWARE_VERSION -> (controller.softwareVersion != value).also { controller.softwareVersion = value }
    }
}
