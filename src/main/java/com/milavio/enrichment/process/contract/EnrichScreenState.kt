/*
 * The screen is either processing, with an optional percent, or showing enriched contact details.
 */
package com.milavio.enrichment.process.contract

sealed interface EnrichScreenState {
    data class Processing(val percent: Float?) : EnrichScreenState
    data class Details(val result: List<EnrichedContactState>, val isButtonEnabled: Boolean) : EnrichScreenState
}
