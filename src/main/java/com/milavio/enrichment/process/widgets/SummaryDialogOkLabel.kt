/*
 * Draws a bold, uppercased "OK" caption for a summary dialog button.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object SummaryDialogOkLabel {
    @Composable
    fun RowScope.drawSummaryOkLabel() {
        // Uppercasing uses Locale.current, so "Ok" renders as "OK"; no color is set, so the
        // enclosing content color applies.
        Text(
            text = "Ok".toUpperCase(Locale.current),
            fontWeight = FontWeight.Bold,
        )
    }
}
