/*
 * Holds one call-log entry for kotlinx.serialization; every field is nullable and null when
 * absent.
 */
package com.milavio.domain.features.caller_log.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key in_contacts maps to inContacts; other keys match property names.
 */
@Serializable
data class Call(
    val spam: Int? = null,
    val id: Int? = null,
    @SerialName("in_contacts") val inContacts: Boolean? = null,
    val number: String? = null,
    val type: Int? = null,
    val date: String? = null
)
