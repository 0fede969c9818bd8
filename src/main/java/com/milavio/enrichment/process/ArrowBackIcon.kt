/*
 * Draws the filled back arrow with no content description, so accessibility services treat it as
 * decorative.
 */
package com.milavio.enrichment.process

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.runtime.Composable

@Composable
fun EnrichBackIcon() {
    Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
}
