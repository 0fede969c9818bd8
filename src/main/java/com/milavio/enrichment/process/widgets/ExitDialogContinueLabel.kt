/*
 * Draws a bold, uppercased "Continue" caption in the theme's onSurface color for an exit dialog.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object ExitDialogContinueLabel {
    @Composable
    fun RowScope.drawContinueLabel() {
        // Uppercasing follows Locale.current, so the rendered caption can differ by device locale;
        // under Turkish rules, for example, the "i" becomes a dotted capital I.
        Text(
            text = "Continue".toUpperCase(Locale.current),
            color = MaterialTheme.colors.onSurface,
            fontWeight = FontWeight.Bold,
        )
    }
}
