/*
 * Screen state that holds only which dialog, if any, is shown.
 */
package com.milavio.enrichment.description.contract

import com.milavio.libraries.core.compose.BaseViewState

data class EnrichDescriptionViewState(val dialogState: EnrichDescriptionDialogState) : BaseViewState
