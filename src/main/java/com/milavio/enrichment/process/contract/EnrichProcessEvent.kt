/*
 * Lists the user actions the enrichment screen can send; only OnCheckChanged carries data.
 */
package com.milavio.enrichment.process.contract

import com.milavio.libraries.core.compose.BaseEvent

sealed interface EnrichProcessEvent : BaseEvent {
    object OnEnrichContactsClick : EnrichProcessEvent
    object OnBackClick : EnrichProcessEvent
    object OnSelectAllClick : EnrichProcessEvent

    object DismissDialog : EnrichProcessEvent
    object AcceptDialog : EnrichProcessEvent

    object Retry : EnrichProcessEvent
    /**
     * Carries the new checked value itself, not a toggle, together with an Int index.
     */
    class OnCheckChanged(val index: Int, val isChecked: Boolean) : EnrichProcessEvent
}
