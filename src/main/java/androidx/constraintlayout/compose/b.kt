/*
 * Gives vertical anchors, built from the passed tasks and index, whose target is a
 * horizontal-chain helper in State.
 */
package androidx.constraintlayout.compose

import androidx.constraintlayout.core.state.ConstraintReference
import androidx.constraintlayout.core.state.State.Helper

@OptIn(ExperimentalMotionApi::class)
internal class b(
    tasks: MutableList<() -> Unit>,
    id: Any,
    index: Int
) : BaseVerticalAnchorable(tasks, index) {
    private val c: Any = id

    override fun getConstraintReference(state: State): ConstraintReference {
        // The helper is looked up by the stored id on each call, against whichever State is
        // passed.
        return state.helper(c, Helper.HORIZONTAL_CHAIN)
    }
}
