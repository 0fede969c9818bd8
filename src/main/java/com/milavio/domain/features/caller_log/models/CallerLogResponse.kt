package com.milavio.domain.features.caller_log.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result defaults to null, so a body lacking "result" still decodes.
 */
@Serializable
data class CallerLogResponse(
    @SerialName("result")
    val result: Result? = null
)
