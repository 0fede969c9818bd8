package com.milavio.domain.features.contacts.models

/**
 * A contact from the device contacts.
 *
 * @param id Contact ID.
 * @param name Contact name.
 * @param phones List of phone numbers.
 * @param isFavourite Whether the contact is marked as favourite.
 * @param emails List of email addresses of the contact, or null.
 * @param organization Organization of the contact, or null.
 */
data class ContactModel(
    val id: Int,
    val contactId: Int,
    val name: String,
    var phones: List<String>,
    val isFavourite: Boolean,
    var emails: List<Email>? = null,
    var organization: Organization? = null
)
