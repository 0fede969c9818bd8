/*
 * Closed set of dialogs the screen can show: none, or the opt-in.
 */
package com.milavio.enrichment.description.contract

sealed interface EnrichDescriptionDialogState {
    object None : EnrichDescriptionDialogState
    object ShowOptIn : EnrichDescriptionDialogState
}
