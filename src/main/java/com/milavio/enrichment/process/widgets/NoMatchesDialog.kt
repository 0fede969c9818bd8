/*
 * Shows a dialog telling the user that none of their contacts were matched, with a single OK
 * button. NoMatches hands dismissal to AppDialog and the button click to onOkClick, so closing the
 * dialog is left to the caller.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.TextButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.milavio.design_system.widgets.dialogs.AppDialog

@Composable
fun NoMatches(onDismiss: () -> Unit, onOkClick: () -> Unit) = AppDialog(onDismissRequest = onDismiss) {
    drawNoMatchesContent(onOkClick)
}

@Composable
private fun ColumnScope.drawNoMatchesContent(onOkClick: () -> Unit) {
    Spacer(Modifier.height(16.dp))

    Text(text = "No matches found to your contacts")

    Spacer(Modifier.height(32.dp))

    // The 64dp full-width button draws its label through NoMatchesDialogOkLabel.
    TextButton(
        onClick = onOkClick,
        content = {
            with(NoMatchesDialogOkLabel) { drawNoMatchesOkLabel() }
        },
        modifier = Modifier
            .height(64.dp)
            .fillMaxWidth()
    )
}
