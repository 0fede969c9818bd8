/*
 * Draws a bold, uppercased "OK" caption for an up-to-date dialog button.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object UpToDateDialogOkLabel {
    /**
     * The RowScope receiver restricts calls to a Row scope, such as a button's content lambda; the
     * text color is inherited.
     */
    @Composable
    fun RowScope.drawUpToDateOkLabel() {
        Text(
            text = "Ok".toUpperCase(Locale.current),
            fontWeight = FontWeight.Bold,
        )
    }
}
