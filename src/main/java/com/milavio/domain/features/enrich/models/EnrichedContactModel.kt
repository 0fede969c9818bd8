/*
 * Contact model without @Serializable, in which emails, company and jobTitle may be null, unlike
 * id, displayName and phone.
 */
package com.milavio.domain.features.enrich.models

data class EnrichedContactModel(
    val id: Int,
    val displayName: String,
    val phone: String,
    val emails: List<String>?,
    val company: String?,
    val jobTitle: String?
)
