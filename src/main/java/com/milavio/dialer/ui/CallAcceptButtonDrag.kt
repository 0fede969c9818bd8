/*
 * Adds each vertical drag step to the shared held translation, so the value can move up but never
 * below its rest position.
 */
package com.milavio.dialer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class CallAcceptButtonDrag(
    private val btnHeldTranslationY: MutableState<Float>
) : (PointerInputChange, Float) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Float) {
        onDrag(change, offset)
    }

    fun onDrag(change: PointerInputChange, offset: Float) {
        // The sum is capped at 0. From -40, a +60 step gives 0 and a -20 step gives -60.
        btnHeldTranslationY.value = (btnHeldTranslationY.value + offset).coerceAtMost(0f)
    }
}
