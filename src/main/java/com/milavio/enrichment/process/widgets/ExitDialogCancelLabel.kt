/*
 * Draws a bold, uppercased "Cancel" caption in the theme's onSurface color for an exit dialog.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object ExitDialogCancelLabel {
    /**
     * The RowScope receiver limits callers to a Row scope, such as a button's content lambda.
     */
    @Composable
    fun RowScope.drawCancelLabel() {
        Text(
            text = "Cancel".toUpperCase(Locale.current),
            color = MaterialTheme.colors.onSurface,
            fontWeight = FontWeight.Bold,
        )
    }
}
