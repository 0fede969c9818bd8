/*
 * Carries a nullable code, last id and page size; every field defaults to null, so absent keys
 * still decode.
 */
package com.milavio.domain.features.caller_log.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Result(val code: Int? = null,
                  @SerialName("last_id") val lastId: Int? = null,
                  @SerialName("page_size") val pageSize: Int? = null)
