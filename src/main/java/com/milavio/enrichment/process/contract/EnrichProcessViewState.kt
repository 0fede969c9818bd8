/*
 * Combines screen and dialog state; by default it is Processing with a null percent and no dialog.
 */
package com.milavio.enrichment.process.contract

import com.milavio.libraries.core.compose.BaseViewState

data class EnrichProcessViewState(
    val screenState: EnrichScreenState = EnrichScreenState.Processing(null),
    val dialogState: EnrichDialogState = EnrichDialogState.None
) : BaseViewState
