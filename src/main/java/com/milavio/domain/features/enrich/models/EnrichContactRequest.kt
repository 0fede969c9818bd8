/*
 * Contact sent for enrichment, serialized with its phone under the key "number".
 */
package com.milavio.domain.features.enrich.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrichContactRequest(
    @SerialName("id")
    val id: String,
    @SerialName("number")
    val phone: String
)
