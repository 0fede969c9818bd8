/*
 * Draws a check mark icon tinted white, with no content description, so it is treated as
 * decorative.
 */
package com.milavio.enrichment.process

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun EnrichSelectAllIcon() {
    Icon(
        imageVector = Icons.Default.Check,
        contentDescription = null,
        tint = Color.White
    )
}
