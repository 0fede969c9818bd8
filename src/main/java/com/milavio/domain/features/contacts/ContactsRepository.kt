/*
 * Declares contact access: country codes and addInfo are plain calls, while lookups by number, by
 * id or of all contacts suspend and may yield null.
 */
package com.milavio.domain.features.contacts

import com.milavio.domain.features.contacts.models.ContactModel

interface ContactsRepository {

    fun getSimCountryCode(): String?

    fun getContactsCountryCode(): String?

    suspend fun getContactByNumber(number: String): ContactModel?

    suspend fun getContactById(id: Int): ContactModel?

    suspend fun getAllContacts(): List<ContactModel>?

    fun addInfo(contactId: Int, company: String?, jobTitle: String?, emails: List<String>)
}
