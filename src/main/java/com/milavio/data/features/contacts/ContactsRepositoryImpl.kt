/*
 * Contacts repository that delegates contact lookups and edits to ContactsSource and country codes
 * to CountryCodeProvider. The three suspend reads switch to Dispatchers.IO, so the blocking source
 * calls run off the caller's thread.
 */
package com.milavio.data.features.contacts

import com.milavio.domain.features.contacts.ContactsRepository
import com.milavio.domain.features.contacts.models.ContactModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ContactsRepositoryImpl(
    private val contactsSource: ContactsSource,
    private val contactsCountryCodeProvider: CountryCodeProvider
) : ContactsRepository {

    override suspend fun getAllContacts(): List<ContactModel> = withContext(Dispatchers.IO) {
        contactsSource.getAllContacts()
    }

    override suspend fun getContactById(id: Int): ContactModel? = withContext(Dispatchers.IO) {
        contactsSource.getContactById(id)
    }

    override suspend fun getContactByNumber(number: String): ContactModel? = withContext(Dispatchers.IO) {
        contactsSource.getContactByPhoneNumber(number)
    }

    /**
     * Not wrapped in withContext, so the source write runs on whatever thread calls this.
     */
    override fun addInfo(contactId: Int, company: String?, jobTitle: String?, emails: List<String>) {
        contactsSource.addInfo(contactId, company, jobTitle, emails)
    }

    /**
     * Both country-code getters are plain delegations and may return null.
     */
    override fun getSimCountryCode(): String? = contactsCountryCodeProvider.getSimCountryCode()

    override fun getContactsCountryCode(): String? = contactsCountryCodeProvider.getContactsCountryCode()

}
