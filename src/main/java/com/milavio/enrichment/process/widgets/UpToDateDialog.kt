/*
 * Shows a dialog saying that matches were found but every matched contact is already up to date,
 * with a single OK button. UpToDateDialog passes the size count and click handler into
 * drawUpToDateContent and hands dismissal to AppDialog.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.milavio.design_system.widgets.dialogs.AppDialog

@Composable
fun UpToDateDialog(size : Int, onDismiss: () -> Unit, onOkClick: () -> Unit) = AppDialog(onDismissRequest = onDismiss) {
    drawUpToDateContent(size, onOkClick)
}

@Composable
private fun ColumnScope.drawUpToDateContent(size : Int, onOkClick: () -> Unit) {
    Spacer(Modifier.height(16.dp))

    // For size 5 the text reads "We found matches for 5 of your contacts, and all of them are
    // already up to date." The 16dp horizontal padding and centring keep this longer sentence away
    // from the dialog edges.
    Text(
        text = "We found matches for $size of your contacts, and all of them are already up to date.",
        modifier = Modifier
            .padding(horizontal = 16.dp),
        textAlign = TextAlign.Center
    )

    Spacer(Modifier.height(32.dp))

    // This uses the same 64dp full-width button as the other result dialogs, labelled through
    // UpToDateDialogOkLabel.
    TextButton(
        onClick = onOkClick,
        content = {
            with(UpToDateDialogOkLabel) { drawUpToDateOkLabel() }
        },
        modifier = Modifier
            .height(64.dp)
            .fillMaxWidth()
    )
}
