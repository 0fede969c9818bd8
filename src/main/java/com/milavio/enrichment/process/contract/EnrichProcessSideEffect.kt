/*
 * One-off effects for the enrichment screen: a finish signal, or an error carrying its text.
 */
package com.milavio.enrichment.process.contract

import com.milavio.libraries.core.compose.BaseSideEffect

sealed interface EnrichProcessSideEffect : BaseSideEffect {
    object EnrichFinished : EnrichProcessSideEffect
    class ShowError(val text: String) : EnrichProcessSideEffect
}
