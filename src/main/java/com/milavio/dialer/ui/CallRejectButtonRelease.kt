/*
 * Ends a press on release: it clears btnHeld, reports false to buttonHeld, then resets the held
 * translation to 0.
 */
package com.milavio.dialer.ui

import androidx.compose.runtime.MutableState

internal class CallRejectButtonRelease(
    private val buttonHeld: (Boolean) -> Unit,
    private val btnHeld: MutableState<Boolean>,
    private val btnHeldTranslationY: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        btnHeld.value = false
        buttonHeld(false)
        btnHeldTranslationY.value = 0f
    }
}
