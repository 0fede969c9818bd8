/*
 * Gives vertical anchors whose target is the State's constraints entry for the stored id.
 */
package androidx.constraintlayout.compose

import androidx.constraintlayout.core.state.ConstraintReference

@OptIn(ExperimentalMotionApi::class)
internal class g_2(
    id: Any,
    index: Int,
    tasks: MutableList<() -> Unit>
) : BaseVerticalAnchorable(tasks, index) {
    private val c: Any = id

    override fun getConstraintReference(state: State): ConstraintReference {
        // The reference is looked up on each call against the passed State.
        return state.constraints(c)
    }
}
