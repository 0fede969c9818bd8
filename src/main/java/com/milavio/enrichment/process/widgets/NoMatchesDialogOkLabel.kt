/*
 * Draws a bold "OK" caption, uppercased with the current locale, for a dialog that reports no
 * matches.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.toUpperCase

internal object NoMatchesDialogOkLabel {
    @Composable
    fun RowScope.drawNoMatchesOkLabel() {
        // Color comes from the surrounding content color, since none is set here.
        Text(
            text = "Ok".toUpperCase(Locale.current),
            fontWeight = FontWeight.Bold,
        )
    }
}
