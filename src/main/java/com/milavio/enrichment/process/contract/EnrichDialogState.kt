/*
 * Lists which dialog the enrichment screen shows, if any; only Summary and UpToDate carry a value,
 * an Int size.
 */
package com.milavio.enrichment.process.contract

sealed interface EnrichDialogState {
    object None : EnrichDialogState
    object NoMatches : EnrichDialogState
    object AbortConfirmation : EnrichDialogState
    object StopConfirmation : EnrichDialogState
    object ProgressDialog : EnrichDialogState
    class Summary(val size: Int) : EnrichDialogState
    class UpToDate(val size: Int) : EnrichDialogState
}
