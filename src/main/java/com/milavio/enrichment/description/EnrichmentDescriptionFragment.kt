/*
 * Hosts the enrichment description screen as a Compose MVI fragment, drawing the view model's
 * state inside the app theme and opening the enrichment flow activity when the view model emits a
 * side effect.
 */
package com.milavio.enrichment.description

import android.content.Intent
import androidx.compose.runtime.Composable
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.enrichment.description.common.AppTheme
import com.milavio.enrichment.flow.EnrichmentFlowActivity
import com.milavio.libraries.core.compose.ComposeMVIFragment
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

internal class EnrichmentDescriptionFragment : ComposeMVIFragment<EnrichmentDescriptionViewModel>() {

    override val viewModel: EnrichmentDescriptionViewModel by viewModel()

    private val settingsInteractor: SettingsInteractor by inject()

    @Composable
    override fun Content() {
        AppTheme(settingsInteractor = settingsInteractor) {
            EnrichmentDescriptionScreen(
                viewState = viewModel.viewState,
                obtainEvent = viewModel::obtainEvent,
            )
        }
    }

    override fun handleSideEffect() {
        observeEvents(viewModel.sideEffect) {
            // Each side effect starts the flow activity; the emitted value is ignored.
            startActivity(Intent(requireContext(), EnrichmentFlowActivity::class.java))
        }
    }
}
