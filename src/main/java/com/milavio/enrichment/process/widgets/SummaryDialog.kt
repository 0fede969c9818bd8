/*
 * Shows a summary dialog reporting how many contacts were enriched, with a single OK button.
 * SummaryDialog hands dismissal to AppDialog and passes the count and click handler to
 * drawSummaryContent. That function lays out a title, the count line and the button inside the
 * dialog's column.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milavio.design_system.widgets.dialogs.AppDialog

@Composable
fun SummaryDialog(onDismiss: () -> Unit, onOkClick: () -> Unit, enrichedContactsSize: Int) = AppDialog(onDismissRequest = onDismiss) {
    drawSummaryContent(enrichedContactsSize, onOkClick)
}

@Composable
private fun ColumnScope.drawSummaryContent(enrichedContactsSize: Int, onOkClick: () -> Unit) {
    Spacer(Modifier.height(16.dp))

    Text(
        text = "Summary",
        color = MaterialTheme.colors.primary,
        fontSize = 22.sp
    )

    Spacer(Modifier.height(16.dp))

    // The count is inserted as given, so 12 reads "12 contacts successfully enriched". Centred
    // alignment keeps wrapped lines balanced.
    Text(text = "$enrichedContactsSize contacts successfully enriched", textAlign = TextAlign.Center)

    Spacer(Modifier.height(32.dp))

    TextButton(
        onClick = onOkClick,
        content = {
            with(SummaryDialogOkLabel) { drawSummaryOkLabel() }
        },
        modifier = Modifier
            .height(64.dp)
            .fillMaxWidth()
    )
}
