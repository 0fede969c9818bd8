/*
 * User actions the screen reports: starting a search, accepting or declining the terms, and
 * opening the privacy notice.
 */
package com.milavio.enrichment.description.contract

import com.milavio.libraries.core.compose.BaseEvent

sealed interface EnrichmentDescriptionEvent : BaseEvent {
    object OnSearchClick: EnrichmentDescriptionEvent
    object OnAcceptTermsClick: EnrichmentDescriptionEvent
    object OnDeclineTermsClick: EnrichmentDescriptionEvent
    object OpenPrivacyNotice: EnrichmentDescriptionEvent
}
