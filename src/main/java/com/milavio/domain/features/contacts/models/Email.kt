package com.milavio.domain.features.contacts.models

/**
 * Represents an email address with a label.
 *
 * @param value Email address.
 * @param type Email type.
 * @param label Label for the email address.
 */
data class Email(var value: String, var type: Int, var label: String)
