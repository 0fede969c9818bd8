/*
 * Sealed set of enrichment progress states, so `when` expressions over EnrichState can be
 * exhaustive.
 */
package com.milavio.domain.features.enrich.models

sealed interface EnrichState {
    /**
     * Preparing and NoMatches are singleton objects, so match them with `is` or by identity.
     */
    object Preparing : EnrichState

    data class Processing(val percent: Float) : EnrichState

    object NoMatches : EnrichState

    data class UpToDate(val count: Int) : EnrichState

    data class Done(val result: List<EnrichedContactModel>) : EnrichState
}
