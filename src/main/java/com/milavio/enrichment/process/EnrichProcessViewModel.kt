/*
 * Drives the contact enrichment screen by collecting the interactor's enrich flow, turning each
 * EnrichState into screen and dialog state, and handling user events from the screen. Progress
 * states update the screen at any time. The final outcomes Done, NoMatches and UpToDate apply only
 * when no dialog is open. The latest flow state is kept in enrichState so closing a dialog can
 * replay it. Selection events edit the Details list, the enrich action sends the checked contacts
 * to the interactor behind a progress dialog, and accepting most dialogs emits EnrichFinished.
 */
package com.milavio.enrichment.process

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.os.bundleOf
import androidx.lifecycle.viewModelScope
import com.milavio.domain.features.analytics.AnalyticsRepository
import com.milavio.domain.features.enrich.EnrichInteractor
import com.milavio.domain.features.enrich.models.EnrichState
import com.milavio.domain.features.enrich.models.EnrichedContactModel
import com.milavio.enrichment.process.contract.EnrichDialogState
import com.milavio.enrichment.process.contract.EnrichProcessEvent
import com.milavio.enrichment.process.contract.EnrichProcessSideEffect
import com.milavio.enrichment.process.contract.EnrichProcessViewState
import com.milavio.enrichment.process.contract.EnrichScreenState
import com.milavio.enrichment.process.contract.EnrichedContactState
import com.milavio.libraries.core.compose.ComposeMVIViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.launch
import timber.log.Timber

class EnrichProcessViewModel(
    private val enrichInteractor: EnrichInteractor,
    private val analyticsRepository: AnalyticsRepository
) : ComposeMVIViewModel<EnrichProcessViewState, EnrichProcessEvent, EnrichProcessSideEffect>() {

    /**
     * Backed by mutableStateOf, so every reassignment below is observed by Compose. Each handler
     * replaces the whole state with copy() instead of mutating it.
     */
    override var viewState by mutableStateOf(EnrichProcessViewState())
        protected set

    private var isEnriching = false

    init {
        // Starts collecting as soon as the view model is created, so progress appears without any
        // event from the UI.
        startEnrichProcess()
    }

    // Last state received from the enrich flow; replayed after a dialog is closed
    var enrichState: EnrichState = EnrichState.Preparing

    fun handleEnrichState(state: EnrichState) {
        // A final state that arrives while a dialog is open is dropped here but stays in
        // enrichState, and DismissDialog or the StopConfirmation accept replays it later.
        when (state) {
            is EnrichState.Done -> {
                if (viewState.dialogState is EnrichDialogState.None) {
                    viewState = viewState.copy(screenState = buildDetailsScreen(state))
                }
            }
            is EnrichState.NoMatches -> {
                // NoMatches shows an empty Details list with the enable flag false and opens the
                // NoMatches dialog over it.
                if (viewState.dialogState is EnrichDialogState.None) {
                    viewState = viewState.copy(
                        screenState = EnrichScreenState.Details(emptyList(), false),
                        dialogState = EnrichDialogState.NoMatches
                    )
                }
            }
            is EnrichState.Preparing -> {
                // Preparing has no percentage yet, so Processing(null) marks progress of unknown
                // size.
                viewState = viewState.copy(
                    screenState = EnrichScreenState.Processing(null)
                )
            }
            is EnrichState.Processing -> {
                viewState = viewState.copy(
                    screenState = EnrichScreenState.Processing(state.percent)
                )
            }
            is EnrichState.UpToDate -> {
                // Works like NoMatches, but passes state.count through to the dialog unchanged.
                if (viewState.dialogState is EnrichDialogState.None) {
                    viewState = viewState.copy(
                        screenState = EnrichScreenState.Details(emptyList(), false),
                        dialogState = EnrichDialogState.UpToDate(state.count)
                    )
                }
            }
        }
    }

    /**
     * Every result row starts checked (the trailing true), so the Details flag that tracks whether
     * anything is checked starts as true.
     */
    private fun buildDetailsScreen(state: EnrichState.Done): EnrichScreenState {
        val contacts = state.result.map { model ->
            EnrichedContactState(
                model.id,
                model.displayName,
                model.phone,
                model.emails,
                model.company,
                model.jobTitle,
                true
            )
        }
        return EnrichScreenState.Details(contacts, true)
    }

    private fun startEnrichProcess() {
        // Runs in viewModelScope, so collection stops when the view model is cleared.
        viewModelScope.launch {
            enrichInteractor.enrichFlow()
                .catch {
                    sendSideEffect(EnrichProcessSideEffect.ShowError("No internet connection"))
                }
                .collect { state ->
                    enrichState = state
                    // The field is written before handling so that a later dialog close replays
                    // this exact state.
                    handleEnrichState(enrichState)
                }
        }
    }

    override fun obtainEvent(event: EnrichProcessEvent) {
        when (event) {
            is EnrichProcessEvent.OnBackClick -> {
                // Back asks for confirmation in both phases: AbortConfirmation once results are
                // shown, StopConfirmation while still processing. Any other screen state leaves
                // the dialog as it is.
                val detailsResult = viewState.screenState
                if (detailsResult is EnrichScreenState.Details) {
                    viewState = viewState.copy(dialogState = EnrichDialogState.AbortConfirmation)
                } else if (detailsResult is EnrichScreenState.Processing) {
                    viewState = viewState.copy(dialogState = EnrichDialogState.StopConfirmation)
                }
            }

            is EnrichProcessEvent.OnCheckChanged -> {
                // Ignored unless the results list is showing. event.index must be a valid position
                // in that list.
                val detailsResult = viewState.screenState as? EnrichScreenState.Details ?: return
                Timber.d("checked change = ${event.isChecked}")
                val newList = detailsResult.result.toMutableList().apply {
                    this[event.index] = this[event.index].copy(isChecked = event.isChecked)
                }
                // The enable flag is recomputed from the whole list. For example, unchecking the
                // only checked row out of three gives false.
                val hasContactsToEnrich = newList.any { it.isChecked }
                viewState = viewState.copy(
                    screenState = EnrichScreenState.Details(newList, hasContactsToEnrich)
                )
            }

            EnrichProcessEvent.OnEnrichContactsClick -> {
                val detailsResult = viewState.screenState as? EnrichScreenState.Details ?: return
                analyticsRepository.sendEvent(
                    "lusha_enrichment_applied",
                    bundleOf("EnrichmentsApplied" to true)
                )
                // Only checked rows are turned back into domain models, and the isChecked flag is
                // dropped.
                val contactsToEnrich = detailsResult.result
                    .filter { contact -> contact.isChecked }
                    .map { contact ->
                        EnrichedContactModel(
                            contact.id,
                            contact.name,
                            contact.phone,
                            contact.emails,
                            contact.company,
                            contact.jobTitle
                        )
                    }
                // ProgressDialog is shown first, and enrichContacts is called after a fixed 500 ms
                // wait. Summary then carries the count of contacts sent, so three checked rows
                // give Summary(3).
                viewModelScope.launch {
                    isEnriching = true
                    viewState = viewState.copy(
                        dialogState = EnrichDialogState.ProgressDialog
                    )
                    delay(500)
                    enrichInteractor.enrichContacts(contactsToEnrich)
                    viewState = viewState.copy(
                        dialogState = EnrichDialogState.Summary(contactsToEnrich.size)
                    )
                }
            }

            EnrichProcessEvent.OnSelectAllClick -> {
                val detailsResult = viewState.screenState as? EnrichScreenState.Details ?: return
                val newList = detailsResult.result.toMutableList()
                // The list counts as all selected when every row is checked. An empty list also
                // counts, so the click leaves it empty with the flag false.
                val isAllSelected = newList.size == newList.filter { it.isChecked }.size
                if (isAllSelected) {
                    repeat(newList.size) { i ->
                        newList[i] = newList[i].copy(isChecked = false)
                    }
                    viewState = viewState.copy(
                        screenState = EnrichScreenState.Details(newList, false)
                    )
                } else {
                    // Otherwise each unchecked row becomes checked, rows already checked are left
                    // as they are, and the flag becomes true.
                    repeat(newList.size) { i ->
                        if (!newList[i].isChecked) newList[i] = newList[i].copy(isChecked = true)
                    }
                    viewState = viewState.copy(
                        screenState = EnrichScreenState.Details(newList, true)
                    )
                }
            }

            EnrichProcessEvent.AcceptDialog -> {
                val dialogState = viewState.dialogState
                // Accepting any dialog other than None or ProgressDialog closes it and emits
                // EnrichFinished. Only the abort confirmation also logs EnrichmentsApplied as
                // false, the counterpart of the true sent when contacts are enriched.
                when (dialogState) {
                    is EnrichDialogState.AbortConfirmation,
                    EnrichDialogState.NoMatches -> {
                        if (dialogState is EnrichDialogState.AbortConfirmation) {
                            analyticsRepository.sendEvent(
                                "lusha_enrichment_applied",
                                bundleOf("EnrichmentsApplied" to false)
                            )
                        }
                        sendSideEffect(EnrichProcessSideEffect.EnrichFinished)
                        viewState = viewState.copy(dialogState = EnrichDialogState.None)
                    }
                    is EnrichDialogState.None,
                    is EnrichDialogState.ProgressDialog -> {}
                    is EnrichDialogState.StopConfirmation -> {
                        // After EnrichFinished the dialog is cleared and the held flow state is
                        // replayed. A final result that arrived while the stop dialog was open is
                        // therefore still applied to the screen.
                        sendSideEffect(EnrichProcessSideEffect.EnrichFinished)
                        viewState = viewState.copy(dialogState = EnrichDialogState.None)
                        handleEnrichState(enrichState)
                    }
                    is EnrichDialogState.Summary -> {
                        sendSideEffect(EnrichProcessSideEffect.EnrichFinished)
                        viewState = viewState.copy(dialogState = EnrichDialogState.None)
                    }
                    is EnrichDialogState.UpToDate -> {
                        sendSideEffect(EnrichProcessSideEffect.EnrichFinished)
                        viewState = viewState.copy(dialogState = EnrichDialogState.None)
                    }
                }
            }

            // Closing the dialog while still processing replays the last flow state. A Done, NoMatches or UpToDate that
            // was held back while the dialog was open now takes effect.
            EnrichProcessEvent.DismissDialog -> {
                viewState = viewState.copy(dialogState = EnrichDialogState.None)
                // Replay is limited to Processing. Replaying a held Done over the results list
                // would rebuild it and recheck every row, losing the user's selection.
                if (viewState.screenState is EnrichScreenState.Processing) handleEnrichState(enrichState)
            }

            EnrichProcessEvent.Retry -> {
                // Begins a new collection of the enrich flow, the same path the init block takes.
                startEnrichProcess()
            }
        }
    }
}
