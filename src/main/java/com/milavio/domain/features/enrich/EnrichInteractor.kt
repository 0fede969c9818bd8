/*
 * Enriches device contacts with company, job title and email data looked up remotely by phone
 * number. enrichFlow reads every contact that has phones and sends one request item per phone, in
 * batches. It emits progress states, keeps only responses that add something new, and ends in
 * Done, UpToDate or NoMatches. enrichContacts writes a chosen list back to the contacts store. A
 * banner check combines a count kept in preferencesInteractor with an in-memory dismissed flag.
 */
package com.milavio.domain.features.enrich

import androidx.core.os.bundleOf
import com.milavio.domain.features.analytics.AnalyticsRepository
import com.milavio.domain.features.app.AppRepository
import com.milavio.domain.features.contacts.ContactsRepository
import com.milavio.domain.features.contacts.models.ContactModel
import com.milavio.domain.features.enrich.models.EnrichContactRequest
import com.milavio.domain.features.enrich.models.EnrichContactResponse
import com.milavio.domain.features.enrich.models.EnrichRequest
import com.milavio.domain.features.enrich.models.EnrichState
import com.milavio.domain.features.enrich.models.EnrichedContactModel
import com.milavio.domain.features.preferences.PreferencesInteractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext
import timber.log.Timber

class EnrichInteractor(
    private val contactsRepository: ContactsRepository,
    private val enrichRepository: EnrichRepository,
    private val analyticsRepository: AnalyticsRepository,
    private val preferencesInteractor: PreferencesInteractor,
    private val appRepository: AppRepository,
) {
    /**
     * Lives only as long as this instance, so it hides the banner for that lifetime, while
     * enrichBannerCount is what carries across instances.
     */
    private var bannerDismissed = false
        /**
         * Contacts no longer found by id are skipped. Emails are a set difference with stored
         * values, so enriched {a, b} against stored {b} saves only [a]. addInfo runs for every
         * found contact even when nothing differs.
         */
        suspend fun enrichContacts(contacts: List<EnrichedContactModel>) {
            withContext(Dispatchers.IO) {
                contacts.forEach { contactToEnrich ->
                    val existingContact = contactsRepository.getContactById(contactToEnrich.id)
                        ?: return@forEach
                    val existingEmails = existingContact?.emails?.map { it.value } ?: emptyList()
                    val newEmailsToSave = contactToEnrich.emails?.toSet()
                        ?.minus(existingEmails.toSet()) ?: emptySet()
                    // A non-empty enriched company wins, else the stored company, else an empty
                    // string, so an enriched "" never replaces stored "Acme".
                    val companyToSave = when {
                        !contactToEnrich.company.isNullOrEmpty() -> {
                            contactToEnrich.company
                        }

                        existingContact?.organization?.company != null -> {
                            existingContact.organization?.company
                        }

                        else -> {
                            ""
                        }
                    }

                    // Same precedence as the company: non-empty enriched title, then stored
                    // jobPosition, then "".
                    val jobTitleToSave = when {
                        !contactToEnrich.jobTitle.isNullOrEmpty() -> {
                            contactToEnrich.jobTitle
                        }

                        existingContact?.organization?.jobPosition != null -> {
                            existingContact.organization?.jobPosition
                        }

                        else -> {
                            ""
                        }
                    }
                    contactsRepository.addInfo(
                        contactId = contactToEnrich.id,
                        company = companyToSave,
                        jobTitle = jobTitleToSave,
                        emails = newEmailsToSave.toList()
                    )
                }
                // Logs the whole contact list once, after all writes have been made.
                Timber.d(contactsRepository.getAllContacts().toString())
            }
        }

    /**
     * Cold flow running on Dispatchers.IO, so each new collection repeats the full lookup and its
     * fixed delays.
     */
    fun enrichFlow(): Flow<EnrichState> = flow {
        val startTime = System.currentTimeMillis()
        emit(EnrichState.Preparing)
        // Contacts without phones are dropped, and each phone becomes its own request item
        // carrying the contact id as a string, so a contact with two phones yields two items.
        val contacts = contactsRepository.getAllContacts().orEmpty().filter { it.phones.isNotEmpty() }
        val requestItems = mutableListOf<EnrichContactRequest>()
        contacts.forEach { contact ->
            contact.phones.forEach { phone ->
                requestItems.add(EnrichContactRequest(contact.id.toString(), phone))
            }
        }
        val contactsCountryCode = contactsRepository.getContactsCountryCode()
        val simCountryCode = contactsRepository.getSimCountryCode()
        delay(600)
        emit(EnrichState.Processing(0F))
        delay(600)
        // Up to 10 items go out first on their own; that response's pageSize (1000 if absent)
        // sizes every later batch.
        val firstBatch = requestItems.take(10)
        requestItems.removeAll(firstBatch)
        val firstRequest = EnrichRequest(
            firstBatch,
            contactsCountryCode.orEmpty(),
            simCountryCode.orEmpty()
        )
        val firstResponse = enrichRepository.getEnrichmentContacts(firstRequest)
        val resultContacts = mutableListOf<EnrichContactResponse>()
        resultContacts.addAll(firstResponse.result?.contacts.orEmpty())
        val pageSize = firstResponse.result?.pageSize ?: 1000
        emit(EnrichState.Processing(0F))
        if (requestItems.isEmpty()) {
            emit(EnrichState.Processing(1F))
        } else {
            // Ceiling division, e.g. 25 remaining items with pageSize 10 gives (25 + 9) / 10 = 3
            // requests.
            val totalRequests = (requestItems.size + pageSize - 1) / pageSize
            repeat(totalRequests) { currentRequest ->
                val start = currentRequest * pageSize
                // The end index is capped at the list size: with 25 items and pageSize 10, the
                // requests cover 0–10, 10–20, and 20–25, because 30 > lastIndex 24.
                val end = ((currentRequest + 1) * pageSize).takeUnless { it > requestItems.lastIndex }
                    ?: requestItems.size
                val enrichRequest = EnrichRequest(
                    requestItems.subList(start, end),
                    contactsCountryCode.orEmpty(),
                    simCountryCode.orEmpty()
                )
                val enrichResponse = enrichRepository.getEnrichmentContacts(enrichRequest)
                resultContacts.addAll(enrichResponse.result?.contacts.orEmpty())
                // Progress is completed requests over total, e.g. 2/3 after the second of three.
                emit(EnrichState.Processing((currentRequest.plus(1F)) / totalRequests))
            }
        }
        // Only responses with success == true and non-null enriched data count as matches.
        val found = resultContacts.filter { it.success == true && it.enriched != null }
        delay(500)
        if (found.isNotEmpty()) {
            analyticsRepository.sendEvent(
                "lusha_enrichment_found_results",
                bundleOf("EnrichmentsFound" to true)
            )
            // Each response id is parsed back to Int to find its contact, and the match is kept
            // only if it adds an email or changes the organization.
            val contactsToReview = found.filter { response ->
                val contact = contacts.first { it.id == response.id?.toInt() }
                
                hasNewEmails(response, contact) || hasOrganizationChanges(response, contact)
            }
            val resultContactsList = contactsToReview.map { response ->
                val contact = contacts.first { it.id == response.id?.toInt() }
                // Copies the enriched fields as returned; the merge with stored values happens
                // later, in enrichContacts.
                EnrichedContactModel(
                    id = contact.id,
                    displayName = contact.name,
                    phone = response.number.orEmpty(),
                    emails = response.enriched?.emails,
                    company = response.enriched?.company,
                    jobTitle = response.enriched?.jobTitle
                )
            }
            // make sure the loading screen is visible for 2 seconds minimum
            val elapsedTime = System.currentTimeMillis() - startTime
            val minimumTimeInMillis = 2000L
            if (elapsedTime < minimumTimeInMillis) {
                delay(minimumTimeInMillis - elapsedTime)
            }
            // UpToDate means matches were found but none adds anything, and it carries the count
            // of those matches.
            if (resultContactsList.isNotEmpty()) {
                emit(EnrichState.Done(resultContactsList))
            } else {
                emit(EnrichState.UpToDate(found.size))
            }
        } else {
            analyticsRepository.sendEvent(
                "lusha_enrichment_found_results",
                bundleOf("EnrichmentsFound" to false)
            )
            emit(EnrichState.NoMatches)
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Compares without regard to case, so "ACME" against stored "acme" is no change. A null or
     * empty enriched value never counts, while "Acme" against a null stored company does.
     */
    private fun hasOrganizationChanges(
        enrichedContact: EnrichContactResponse,
        existedContact: ContactModel
    ): Boolean {
        val hasCompanyChanges = (enrichedContact.enriched?.company?.let { enrichedCompany ->
            !enrichedCompany.equals(
                existedContact.organization?.company,
                ignoreCase = true
            )
        } == true) && (enrichedContact.enriched?.company?.isNotEmpty() == true)
        
        val hasJobTitleChanges = (enrichedContact.enriched?.jobTitle?.let { enrichedJobTitle ->
            !enrichedJobTitle.equals(
                existedContact.organization?.jobPosition,
                ignoreCase = true
            )
        } == true) && (enrichedContact.enriched?.jobTitle?.isNotEmpty() == true)
        
        return hasCompanyChanges || hasJobTitleChanges
    }

    /**
     * Unlike the organization check, emails are compared as exact, case-sensitive strings.
     */
    private fun hasNewEmails(
        enrichedContact: EnrichContactResponse,
        existedContact: ContactModel
    ): Boolean {
        val existedEmails = existedContact.emails?.map { it.value }?.toSet() ?: emptySet()
        val enrichedEmails = enrichedContact.enriched?.emails?.toSet() ?: emptySet()
        val newEmails = enrichedEmails.minus(existedEmails)
        return newEmails.isNotEmpty()
    }

    /**
     * Shown only while the count is below 3, the banner has not been dismissed in this instance,
     * and appRepository reports the dialer role.
     */
    fun isShowBanner() = preferencesInteractor.enrichBannerCount < 3 &&
                !bannerDismissed &&
                appRepository.isDialer()

    /**
     * Each dismissal adds one to the count, so three dismissals in total stop the banner from
     * showing.
     */
    fun dismissBanner() {
        preferencesInteractor.enrichBannerCount++
        bannerDismissed = true
    }

    /**
     * Setting the count straight to 3 makes the isShowBanner count check fail at once.
     */
    fun permanentlyDismissBanner() {
        preferencesInteractor.enrichBannerCount = 3
    }

    companion object
}
