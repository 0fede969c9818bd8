/*
 * Builds Float keyframes for a Y translation that rises to -100 and returns to 0. The 1350 ms
 * curve starts only after a 450 ms delay.
 */
package com.milavio.dialer.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.KeyframesSpec

internal object CallAcceptButtonBtnTranslationY : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        configureBtnTranslationY(config)
    }

    fun configureBtnTranslationY(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        config.durationMillis = 350 + 500 + 500
        config.delayMillis = 450
        with(config) {
            0f at 0 with FastOutSlowInEasing
            -100f at 700 with FastOutSlowInEasing
            // 1150 + 200 = 1350, which equals durationMillis, so the curve ends exactly at 0. No
            // segment follows, so no easing is set here.
            0f at 1150 + 200
        }
    }
}
