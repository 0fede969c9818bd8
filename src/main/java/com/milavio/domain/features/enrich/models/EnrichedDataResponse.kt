/*
 * Serializable enrichment result in which every field may be null, and jobTitle is read from the
 * JSON key job_title.
 */
package com.milavio.domain.features.enrich.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrichedDataResponse(
    val number: String?,
    val emails: List<String>?,
    val company: String?,
    @SerialName("job_title")
    val jobTitle: String?
)
