/*
 * Builds the Dp offset keyframes that pair with CallRejectButtonArrowUpAlpha. Both share the 2025
 * ms length and the 0, 450, 1400 and 1800 ms points, so the slide and the fade stay aligned.
 */
package com.milavio.dialer.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object CallRejectButtonArrowUpOffsetY : (KeyframesSpec.KeyframesSpecConfig<Dp>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Dp>) {
        configureArrowUpOffsetY(config)
    }

    fun configureArrowUpOffsetY(config: KeyframesSpec.KeyframesSpecConfig<Dp>) {
        config.durationMillis = 1500 + 225 + 300
        with(config) {
            // slide up
            12.dp at 0 with FastOutSlowInEasing
            // The offset starts 12 dp down and reaches rest by 450 ms. It holds until 1400 ms,
            // then moves 30 dp above rest by 1800 ms during the fade-out.
            0.dp at 450 with FastOutSlowInEasing
            // pause
            0.dp at 1400 with FastOutSlowInEasing
            (-30).dp at 1800 with FastOutSlowInEasing
        }
    }
}
