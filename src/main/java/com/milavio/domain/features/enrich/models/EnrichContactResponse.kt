/*
 * Per-contact enrichment result decoded from JSON; every field is nullable, so explicit nulls
 * decode without error.
 */
package com.milavio.domain.features.enrich.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrichContactResponse(
    @SerialName("id")
    val id: String?,
    @SerialName("number")
    val number: String?,
    @SerialName("success")
    val success: Boolean?,
    @SerialName("enriched")
    val enriched: EnrichedDataResponse?
)
