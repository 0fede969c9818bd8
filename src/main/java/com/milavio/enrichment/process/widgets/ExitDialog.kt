/*
 * Two stateless Compose confirmation dialogs built on AppDialog share one layout: a title in the
 * primary colour, a centred message, then a full-width row of two equal buttons with the right one
 * in the error colour. Each dialog takes three callbacks. AppDialog's dismiss request goes to
 * onDismiss, the left button to onCancelClick and the right button to onExitClick. The caller
 * decides when to show a dialog and what each callback does.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.milavio.design_system.widgets.dialogs.AppDialog

/**
 * Confirms abandoning the enrichment; CANCEL maps to onCancelClick and EXIT maps to onExitClick.
 */
@Composable
fun AbortConfirmation(
    onDismiss: () -> Unit,
    onCancelClick: () -> Unit,
    onExitClick: () -> Unit
) {
    // Dismissal is kept separate from onCancelClick, so a caller can treat closing the dialog
    // differently from pressing CANCEL.
    AppDialog(onDismissRequest = onDismiss) {
        Spacer(
            modifier = Modifier.height(16.dp)
        )
        Text(
            text = "Abort Enrichment",
            color = MaterialTheme.colors.primary,
            fontSize = 22.sp
        )
        Spacer(
            modifier = Modifier.height(16.dp)
        )
        // The explicit newline fixes where the message wraps, and centred alignment centres both
        // lines.
        Text(
            text = "Are you sure you want to\n" +
                    "discard all changes?",
            textAlign = TextAlign.Center
        )
        Spacer(
            modifier = Modifier.height(32.dp)
        )
        // With fillMaxWidth and weight(1f) on both buttons, the row splits evenly, so a 300dp row
        // gives each button 150dp and Arrangement.Start has no free space left to place.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            TextButton(
                onClick = onCancelClick,
                modifier = Modifier
                    .height(64.dp)
                    .weight(1f),
            ) {
                Text(
                    text = "CANCEL"
                )
            }
            // The error colour on the right label marks it as the destructive choice.
            TextButton(
                onClick = onExitClick,
                modifier = Modifier
                    .height(64.dp)
                    .weight(1f),
            ) {
                Text(
                    text = "EXIT",
                    color = MaterialTheme.colors.error
                )
            }
        }
    }
}

/**
 * Uses the same layout as AbortConfirmation, but here onCancelClick is labelled SKIP and
 * onExitClick is labelled STOP, so the parameter names do not match the visible labels.
 */
@Composable
fun StopConfirmation(
    onDismiss: () -> Unit,
    onCancelClick: () -> Unit,
    onExitClick: () -> Unit
) {
    AppDialog(onDismissRequest = onDismiss) {
        Spacer(
            modifier = Modifier.height(16.dp)
        )
        Text(
            text = "Stop the enrichment process?",
            color = MaterialTheme.colors.primary,
            fontSize = 22.sp
        )
        Spacer(
            modifier = Modifier.height(16.dp)
        )
        Text(
            text = "If you stop, nothing will be changed in your contacts list.",
            textAlign = TextAlign.Center
        )
        Spacer(
            modifier = Modifier.height(32.dp)
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            TextButton(
                onClick = onCancelClick,
                modifier = Modifier
                    .height(64.dp)
                    .weight(1f),
            ) {
                Text(
                    text = "SKIP"
                )
            }
            // STOP calls onExitClick, the same slot that EXIT uses in AbortConfirmation.
            TextButton(
                onClick = onExitClick,
                modifier = Modifier
                    .height(64.dp)
                    .weight(1f),
            ) {
                Text(
                    text = "STOP",
                    color = MaterialTheme.colors.error
                )
            }
        }
    }
}
