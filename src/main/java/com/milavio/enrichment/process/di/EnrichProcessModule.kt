/*
 * Koin module that registers the enrichment process and description view models so screens can
 * request them.
 */
package com.milavio.enrichment.process.di

import com.milavio.enrichment.description.EnrichmentDescriptionViewModel
import com.milavio.enrichment.process.EnrichProcessViewModel
import org.koin.androidx.viewmodel.dsl.viewModelOf
import org.koin.core.annotation.KoinExperimentalAPI
import org.koin.dsl.module

@OptIn(KoinExperimentalAPI::class)
val enrichProcessModule = module {
    // viewModelOf fills each constructor parameter from Koin, so every dependency must be declared
    // in a loaded module.
    viewModelOf(
        ::EnrichProcessViewModel,
    )

    viewModelOf(
        ::EnrichmentDescriptionViewModel,
    )
}
