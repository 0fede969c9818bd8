/*
 * Shows the enrichment flow screen by inflating its layout, then colors the status bar with the
 * primary color from settings.
 */
package com.milavio.enrichment.flow

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.enrichment.description.R
import org.koin.android.ext.android.inject

class EnrichmentFlowActivity : AppCompatActivity() {

    /**
     * Koin resolves this lazily on first access, which happens in onCreate.
     */
    private val settingsInteractor by inject<SettingsInteractor>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enrichment_flow_activity)
        window.statusBarColor = settingsInteractor.getPrimaryColor()
    }
}
