/*
 * Builds a 1725 ms alpha keyframe curve: it fades in from 0 to 1 over 450 ms, holds at 1 until 900
 * ms, then fades to 0 by 1300 ms.
 */
package com.milavio.dialer.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.KeyframesSpec

internal object CallAcceptButtonArrowUpAlpha : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        configureArrowUpAlpha(config)
    }

    fun configureArrowUpAlpha(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        // 1500 + 225 = 1725 ms. The last keyframe is at 1300 ms, so the final 425 ms list no
        // keyframe of their own.
        config.durationMillis = 1500 + 225
        with(config) {
            0f at 0 with FastOutSlowInEasing
            1f at 450 with FastOutSlowInEasing
            // pause
            1f at 900 with FastOutSlowInEasing
            // fade out
            0f at 1300 with FastOutSlowInEasing
        }
    }
}
