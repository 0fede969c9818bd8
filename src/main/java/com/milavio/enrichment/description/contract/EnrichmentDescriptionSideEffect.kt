/*
 * One-off effect that tells the screen to open the flow activity.
 */
package com.milavio.enrichment.description.contract

import com.milavio.libraries.core.compose.BaseSideEffect

sealed interface EnrichmentDescriptionSideEffect : BaseSideEffect {
    object OpenFlowActivity: EnrichmentDescriptionSideEffect
}
