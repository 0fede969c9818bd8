/*
 * Registers app-wide singletons in a Koin module, each built from its constructor reference with
 * constructor arguments resolved from the same container. Most entries are also bound to a domain
 * or data interface, so consumers can request the interface type.
 */
package com.milavio.di

import com.milavio.data.common.ServerUrlProvider
import com.milavio.data.features.contacts.CountryCodeProvider
import com.milavio.domain.features.analytics.AnalyticsRepository
import com.milavio.domain.features.app.AppRepository
import com.milavio.domain.features.backups.BackupRepository
import com.milavio.domain.features.call_log.CallLogRepository
import com.milavio.domain.features.permissions.PermissionProvider
import com.milavio.domain.features.remote_config.RemoteConfigRepository
import com.milavio.domain.features.settings.ThemeProvider
import com.milavio.domain.features.shared.LoginCommander
import com.milavio.domain.features.shared.WebViewCommander
import com.milavio.domain.features.user.TokenProvider
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

val providersModule = module {
    // singleOf keeps one instance per Koin container, created on first request, so every consumer
    // of a bound interface shares that object and its state.
    singleOf(::TokenProviderImpl) bind TokenProvider::class
    singleOf(::ServerUrlProviderImpl) bind ServerUrlProvider::class
    singleOf(::CountryCodeProviderImpl) bind CountryCodeProvider::class
    singleOf(::AnalyticsRepositoryImpl) bind AnalyticsRepository::class
    singleOf(::BackupRepositoryImpl) bind BackupRepository::class
    singleOf(::LoginCommanderImpl) bind LoginCommander::class
    singleOf(::WebViewCommanderImpl) bind WebViewCommander::class
    singleOf(::ThemeProviderImpl) bind ThemeProvider::class
    singleOf(::AppRepositoryImpl) bind AppRepository::class
    singleOf(::CallLogRepositoryImpl) bind CallLogRepository::class
    singleOf(::RemoteConfigRepositoryImpl) bind RemoteConfigRepository::class
    // No bind here, so PermissionProvider resolves only by its own class.
    singleOf(::PermissionProvider)
}
