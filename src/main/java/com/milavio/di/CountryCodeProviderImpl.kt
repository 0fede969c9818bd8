/*
 * Supplies two country codes, one from the settings' current country ISO and one from call-log
 * logic's address-book lookup. Either may be null.
 */
package com.milavio.di

import android.content.Context
import com.milavio.data.features.contacts.CountryCodeProvider
import com.milavio.logic.CallLogLogic
import com.milavio.logic.SettingsLogic

class CountryCodeProviderImpl(private val context: Context) : CountryCodeProvider {
    override fun getSimCountryCode(): String? {
        return SettingsLogic.getInstance().getCurrentCountryIso(context)
    }

    override fun getContactsCountryCode(): String? {
        return CallLogLogic.getInstance().getAddressBookCountryCode(context)
    }
}
