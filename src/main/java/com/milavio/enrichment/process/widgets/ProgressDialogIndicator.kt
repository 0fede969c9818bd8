/*
 * Shows an indeterminate Material circular progress spinner with its default size and color.
 */
package com.milavio.enrichment.process.widgets

import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable

internal object ProgressDialogIndicator {
    @Composable
    fun drawProgressIndicator() {
        CircularProgressIndicator()
    }
}
