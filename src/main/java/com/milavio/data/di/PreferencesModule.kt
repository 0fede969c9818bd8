/*
 * Registers Koin singletons for the data layer: one private SharedPreferences file and the
 * repositories and interactors for preferences, settings, contacts, enrich, user, backups, caller
 * log and caller ID. Each `…Impl` is bound to its domain interface, so consumers can ask for the
 * interface. Definitions are created lazily on first request, so the order of declarations here
 * does not decide which dependency is built first.
 */
package com.milavio.data.di

import android.content.Context
import android.content.SharedPreferences
import com.milavio.data.features.caller_id.CallerIdRepositoryImpl
import com.milavio.data.features.caller_log.CallerLogRepositoryImpl
import com.milavio.data.features.contacts.ContactsRepositoryImpl
import com.milavio.data.features.contacts.ContactsSource
import com.milavio.data.features.enrich.EnrichRepositoryImpl
import com.milavio.data.features.preferences.PreferencesRepositoryImpl
import com.milavio.data.features.user.UserRepositoryImpl
import com.milavio.domain.features.backups.BackupsInteractor
import com.milavio.domain.features.caller_id.CallerIdInteractor
import com.milavio.domain.features.caller_id.CallerIdRepository
import com.milavio.domain.features.caller_log.CallerLogInteractor
import com.milavio.domain.features.caller_log.CallerLogRepository
import com.milavio.domain.features.contacts.ContactsRepository
import com.milavio.domain.features.enrich.EnrichInteractor
import com.milavio.domain.features.enrich.EnrichRepository
import com.milavio.domain.features.preferences.PreferencesInteractor
import com.milavio.domain.features.preferences.PreferencesRepository
import com.milavio.domain.features.settings.SettingsInteractor
import com.milavio.domain.features.user.UserInteractor
import com.milavio.domain.features.user.UserRepository
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val preferencesModule = module {
    fun openPreferences(context: Context): SharedPreferences {
        // The file is named after the app's package and opened with MODE_PRIVATE, so every
        // consumer of this singleton reads and writes the same app-private store.
        return context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    fun provideSharedPreferences(context: Context): SharedPreferences {
        return openPreferences(context)
    }

    // A local extension on Module that runs with the surrounding module as its receiver, so the
    // definitions inside it land in `preferencesModule`.
    fun Module.defineModules() {
        // `get()` needs a Context definition to resolve; if Koin has none, creating this singleton
        // fails when it is first requested.
        single { provideSharedPreferences(get()) }

        // `bind` registers this single instance under both its concrete type and the interface, so
        // both lookups return the same object.
        singleOf(::PreferencesRepositoryImpl) bind PreferencesRepository::class
        // `singleOf` builds the instance from the constructor reference and fills each constructor
        // parameter through `get()`.
        singleOf(::PreferencesInteractor)
        singleOf(::SettingsInteractor)

        singleOf(::ContactsSource)
        singleOf(::ContactsRepositoryImpl) bind ContactsRepository::class

        singleOf(::EnrichInteractor)
        singleOf(::EnrichRepositoryImpl) bind EnrichRepository::class
        singleOf(::UserRepositoryImpl) bind UserRepository::class
        singleOf(::CallerLogRepositoryImpl) bind CallerLogRepository::class

        singleOf(::UserInteractor)
        singleOf(::BackupsInteractor)
        singleOf(::CallerLogInteractor)

        singleOf(::CallerIdRepositoryImpl) bind CallerIdRepository::class
        singleOf(::CallerIdInteractor)
    }

    // Without this call the module block registers no definitions.
    defineModules()
}
