/*
 * Holds the description screen's state and decides what each screen event does. A search first
 * checks login and then the opt-in status, and only starts the enrichment flow when both pass.
 * Otherwise it starts login or shows the opt-in dialog. Dialog visibility lives in one
 * Compose-observable field, so each assignment to viewState makes the screen recompose. Accepting
 * the terms runs in viewModelScope, and the flow screen is requested through a side effect only
 * after the acceptance steps.
 */
package com.milavio.enrichment.description

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope

import com.milavio.domain.features.analytics.AnalyticsRepository
import com.milavio.domain.features.backups.BackupsInteractor
import com.milavio.domain.features.shared.LoginCommander
import com.milavio.domain.features.shared.WebViewCommander
import com.milavio.domain.features.user.UserInteractor
import com.milavio.enrichment.description.contract.EnrichDescriptionDialogState
import com.milavio.enrichment.description.contract.EnrichDescriptionViewState
import com.milavio.enrichment.description.contract.EnrichmentDescriptionEvent
import com.milavio.enrichment.description.contract.EnrichmentDescriptionSideEffect
import com.milavio.libraries.core.compose.ComposeMVIViewModel

import kotlinx.coroutines.launch

internal class EnrichmentDescriptionViewModel(
    private val userInteractor: UserInteractor,
    private val analyticsRepository: AnalyticsRepository,
    private val backupInteractor: BackupsInteractor,
    private val loginCommander: LoginCommander,
    private val webViewCommander: WebViewCommander,
) : ComposeMVIViewModel<EnrichDescriptionViewState, EnrichmentDescriptionEvent, EnrichmentDescriptionSideEffect>() {

    /**
     * Using mutableStateOf lets Compose track reads of this field during composition. The screen
     * starts with no dialog.
     */
    private var _viewState by mutableStateOf(
        EnrichDescriptionViewState(
            dialogState = EnrichDescriptionDialogState.None
        )
    )

    /**
     * The protected setter means state changes only come from this class or its subclasses. Each
     * one is a copy-and-assign, never an in-place mutation.
     */
    override var viewState: EnrichDescriptionViewState
        get() = _viewState
        protected set(value) {
            _viewState = value
        }

    override fun obtainEvent(event: EnrichmentDescriptionEvent) {
        when (event) {
            EnrichmentDescriptionEvent.OnAcceptTermsClick -> handleAcceptClick()
            // Declining only hides the dialog. The opt-in stays unaccepted, so the next search
            // shows the dialog again.
            EnrichmentDescriptionEvent.OnDeclineTermsClick -> viewState =
                viewState.copy(
                    dialogState = EnrichDescriptionDialogState.None
                )

            EnrichmentDescriptionEvent.OnSearchClick -> handleSearchClick()
            // Opening the notice leaves the state unchanged, so the dialog is still open when the
            // user returns.
            EnrichmentDescriptionEvent.OpenPrivacyNotice ->
                webViewCommander.openLink(
                    url = "https://www.lusha.com/legal/privacy_notice",
                    title = "Privacy Notice",
                )
        }
    }

    /**
     * Login is checked before the opt-in. A logged-out user is sent to login and never sees the
     * dialog. A logged-in user who has not accepted gets an analytics event and ShowOptIn.
     */
    private fun handleSearchClick() {
        if (userInteractor.isLogin()) {
            if (userInteractor.isAcceptLushaOptIn()) {
                userInteractor.enrichStarted()
                sendSideEffect(EnrichmentDescriptionSideEffect.OpenFlowActivity)
            } else {
                analyticsRepository.sendEvent("lusha_tos_in_app_visible")
                viewState = viewState.copy(dialogState = EnrichDescriptionDialogState.ShowOptIn)
            }
        } else {
            loginCommander.startLogin()
        }
    }

    /**
     * The steps run in order inside one coroutine. The opt-in is stored and a backup is scheduled
     * before the dialog closes, and the flow side effect is sent last.
     */
    private fun handleAcceptClick() = viewModelScope.launch {
        analyticsRepository.sendEvent("lusha_tos_in_app_accept")
        userInteractor.setLushaOptIn(1)
        backupInteractor.scheduleSilentBackup()
        viewState = viewState.copy(dialogState = EnrichDescriptionDialogState.None)
        sendSideEffect(EnrichmentDescriptionSideEffect.OpenFlowActivity)
    }
}
