/*
 * Builds a 2025 ms alpha keyframe curve: it fades in from 0 to 1 over 450 ms, holds at 1 until
 * 1400 ms, then fades to 0 by 1800 ms.
 */
package com.milavio.dialer.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.KeyframesSpec

internal object CallRejectButtonArrowUpAlpha : (KeyframesSpec.KeyframesSpecConfig<Float>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        configureArrowUpAlpha(config)
    }

    fun configureArrowUpAlpha(config: KeyframesSpec.KeyframesSpecConfig<Float>) {
        // 1500 + 225 + 300 = 2025 ms, which is 300 ms longer than the accept version. The last 225
        // ms after the 1800 ms keyframe list no keyframe.
        config.durationMillis = 1500 + 225 + 300
        with(config) {
            0f at 0 with FastOutSlowInEasing
            1f at 450 with FastOutSlowInEasing
            // pause
            1f at 1400 with FastOutSlowInEasing
            // fade out
            0f at 1800 with FastOutSlowInEasing
        }
    }
}
