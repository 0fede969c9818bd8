/*
 * Handles one press: it marks the button held, waits for the finger to lift, then clears the held
 * state.
 */
package com.milavio.dialer.ui

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset

internal class CallRejectButtonPressGesture(
    private val buttonHeld: (Boolean) -> Unit,
    private val animatingBtnTranslationY: State<Float>,
    private val btnHeldTranslationY: MutableState<Float>,
    private val btnHeld: MutableState<Boolean>
) {
    suspend fun startPressGesture(scope: PressGestureScope, offset: Offset) {
        // Starts the held position where the running animation currently shows the button, so
        // dragging begins from that point.
        btnHeldTranslationY.value = animatingBtnTranslationY.value
        btnHeld.value = true
        buttonHeld(true)
        // If the press is cancelled, awaitRelease throws, so the two lines below are skipped.
        // btnHeldTranslationY then keeps its value.
        scope.awaitRelease()
        btnHeld.value = false
        buttonHeld(false)
    }
}
