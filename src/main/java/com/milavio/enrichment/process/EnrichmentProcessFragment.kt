/*
 * Hosts the enrichment process screen as a Compose fragment backed by EnrichProcessViewModel. The
 * view model's state drives EnrichmentProcessScreen, and UI actions, retries and back presses all
 * go back to it through obtainEvent, while its side-effect stream drives finishing and error
 * snackbars.
 */
package com.milavio.enrichment.process

import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.Composable
import com.google.android.material.snackbar.Snackbar
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.enrichment.description.common.AppTheme
import com.milavio.enrichment.process.contract.EnrichProcessEvent
import com.milavio.enrichment.process.contract.EnrichProcessSideEffect
import com.milavio.libraries.core.compose.ComposeMVIFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class EnrichmentProcessFragment : ComposeMVIFragment<EnrichProcessViewModel>() {

    override val viewModel: EnrichProcessViewModel by viewModel()

    private val settingsInteractor: SettingsInteractor by inject()

    @Composable
    override fun Content() {
        AppTheme(settingsInteractor) {
            EnrichmentProcessScreen(viewModel.viewState, viewModel::obtainEvent)
        }
    }

    override fun handleSideEffect() {
        observeEvents(viewModel.sideEffect) { sideEffect ->
            when (sideEffect) {
                // Finishing closes the whole host activity, not just this fragment.
                EnrichProcessSideEffect.EnrichFinished -> requireActivity().finish()
                is EnrichProcessSideEffect.ShowError -> {
                    // The Retry action sends EnrichProcessEvent.Retry to the view model, and its
                    // text uses the primary color from settings.
                    Snackbar.make(requireView(), sideEffect.text, Snackbar.LENGTH_SHORT).setActionTextColor(settingsInteractor.getPrimaryColor()).setAction("Retry") { viewModel.obtainEvent(EnrichProcessEvent.Retry) }
                        .show()
                }
                else -> {}
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tied to viewLifecycleOwner, so the callback goes away with the view; while it exists,
        // back presses become OnBackClick events instead of default navigation.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = viewModel.obtainEvent(EnrichProcessEvent.OnBackClick)
        })
    }
}
