/*
 * Shows ProgressDialogIndicator's indicator in a dialog whose empty dismiss callback ignores back
 * presses and outside taps, so it stays while composed.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.window.Dialog

@Composable
fun ProgressDialog() = Dialog(onDismissRequest = {}) {
    ProgressDialogIndicator.drawProgressIndicator()
}
