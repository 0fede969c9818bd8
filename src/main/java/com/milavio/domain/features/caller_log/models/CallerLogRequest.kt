package com.milavio.domain.features.caller_log.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields default to null; calls may be absent or contain null entries.
 */
@Serializable
data class CallerLogRequest(
    @SerialName("address_book_country_code")
    val addressBookCountryCode: String? = null,
    @SerialName("calls")
    val calls: List<Call?>? = null,
    @SerialName("sim_country_code")
    val simCountryCode: String? = null,
    @SerialName("device_id")
    val deviceId: String? = null
)
