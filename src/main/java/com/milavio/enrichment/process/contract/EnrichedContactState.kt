/*
 * Holds one enriched contact row; unlike the other fields, isChecked is a var and can change in
 * place.
 */
package com.milavio.enrichment.process.contract

data class EnrichedContactState(
    val id: Int,
    val name: String,
    val phone: String,
    val emails: List<String>?,
    val company: String?,
    val jobTitle: String?,
    var isChecked: Boolean
)
