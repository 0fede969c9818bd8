/*
 * Serializable request body that sends the contacts to enrich with the address-book and SIM
 * country codes under snake_case JSON keys.
 */
package com.milavio.domain.features.enrich.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class EnrichRequest(
    val contacts: List<EnrichContactRequest>,
    @SerialName("address_book_country_code")
    val addressBockCountryCode: String,
    @SerialName("sim_country_code")
    val simCountryCode: String
)
