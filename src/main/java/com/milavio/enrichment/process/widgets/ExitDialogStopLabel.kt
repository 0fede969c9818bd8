/*
 * Draws a bold, uppercased "Stop" caption for an exit dialog button.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object ExitDialogStopLabel {
    /**
     * As an extension on RowScope, it can be called only inside a Row scope, such as a button's
     * content.
     */
    @Composable
    fun RowScope.drawStopLabel() {
        Text(
            text = "Stop".toUpperCase(Locale.current),
            fontWeight = FontWeight.Bold,
        )
    }
}
