/*
 * Serializable page of contacts in which all fields may be null, and pageSize and lastId map from
 * the JSON keys page_size and last_id.
 */
package com.milavio.domain.features.enrich.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Result(
    val contacts: List<EnrichContactResponse>?,
    @SerialName("page_size")
    val pageSize: Int?,
    @SerialName("last_id")
    val lastId: String?
)
