/*
 * Supplies optional country codes, one from the SIM and one from contacts.
 */
package com.milavio.data.features.contacts

interface CountryCodeProvider {
    fun getSimCountryCode(): String?
    fun getContactsCountryCode(): String?
}
