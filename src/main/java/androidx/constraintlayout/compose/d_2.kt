/*
 * Layout parent data that pairs a constrained reference with its constrain lambda and uses the
 * reference id as the layout id.
 */
package androidx.constraintlayout.compose

import androidx.compose.ui.layout.LayoutIdParentData

internal class d_2(
    private val ref: ConstrainedLayoutReference,
    private val constrain: Function1<*, *>
) : LayoutIdParentData {
    override val layoutId: Any = ref.id

    fun a(): Function1<*, *> = constrain

    fun b(): ConstrainedLayoutReference = ref

    /**
     * Equality needs matching ids and lambdas that are equal by their own equals.
     */
    override fun equals(other: Any?): Boolean = other is d_2 &&
            ref.id == other.ref.id &&
            constrain == other.constrain

    /**
     * Combines both fields that equals checks.
     */
    override fun hashCode(): Int = ref.id.hashCode() * 31 + constrain.hashCode()
}
