/*
 * Serializable response wrapper whose result is nullable, so callers must handle its absence.
 */
package com.milavio.domain.features.enrich.models

import kotlinx.serialization.Serializable

@Serializable
data class EnrichResponse(
    val result: Result?
)
