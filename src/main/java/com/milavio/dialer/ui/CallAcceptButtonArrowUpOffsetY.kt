/*
 * Builds the Dp offset keyframes that pair with CallAcceptButtonArrowUpAlpha. Both use the same
 * 1725 ms length and the same 0, 450, 900 and 1300 ms points, so the slide and the fade stay in
 * step.
 */
package com.milavio.dialer.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object CallAcceptButtonArrowUpOffsetY : (KeyframesSpec.KeyframesSpecConfig<Dp>) -> Unit {
    override fun invoke(config: KeyframesSpec.KeyframesSpecConfig<Dp>) {
        configureArrowUpOffsetY(config)
    }

    fun configureArrowUpOffsetY(config: KeyframesSpec.KeyframesSpecConfig<Dp>) {
        config.durationMillis = 1500 + 225
        with(config) {
            // slide up
            12.dp at 0 with FastOutSlowInEasing
            // The offset starts 12 dp down and reaches rest by 450 ms. It holds until 900 ms, then
            // moves 30 dp above rest by 1300 ms while the alpha fades out.
            0.dp at 450 with FastOutSlowInEasing
            // pause
            0.dp at 900 with FastOutSlowInEasing
            (-30).dp at 1300 with FastOutSlowInEasing
        }
    }
}
