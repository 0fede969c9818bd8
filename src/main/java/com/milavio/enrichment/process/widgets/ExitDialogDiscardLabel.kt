/*
 * Draws a bold, uppercased "Discard" caption for an exit dialog button.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object ExitDialogDiscardLabel {
    @Composable
    fun RowScope.drawDiscardLabel() {
        // No color is passed, so the text takes the surrounding content color, unlike the Cancel
        // and Continue captions.
        Text(
            text = "Discard".toUpperCase(Locale.current),
            fontWeight = FontWeight.Bold,
        )
    }
}
