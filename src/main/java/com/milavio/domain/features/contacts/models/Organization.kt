package com.milavio.domain.features.contacts.models

/**
 * Represents the organization a contact works at.
 *
 * @param company Company the contact works at.
 * @param jobPosition Position of the contact in the company.
 */
data class Organization(var company: String, var jobPosition: String) {
    /**
     * Empty only when both strings are zero-length; whitespace-only text still counts as content.
     */
    fun isEmpty(): Boolean = company.isEmpty() && jobPosition.isEmpty()
    fun isNotEmpty(): Boolean = !isEmpty()
}
