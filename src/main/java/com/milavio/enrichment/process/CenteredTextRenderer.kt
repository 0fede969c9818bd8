/*
 * Shows a string as centered 18 sp text, inside the AnimatedVisibilityScope its caller runs in.
 */
package com.milavio.enrichment.process

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.EnrichStatusText(text: String) {
    // Center alignment places each line within the Text's own width, not the screen's.
    Text(text = text, fontSize = 18.sp, textAlign = TextAlign.Center)
}
