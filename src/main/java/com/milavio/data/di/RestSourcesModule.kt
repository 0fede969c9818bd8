/*
 * Registers Koin singletons for the three REST service interfaces, each created from the single
 * shared Retrofit instance that `get()` resolves, which `retfofitModule` provides. Koin builds
 * each one on first injection and then reuses it.
 */
package com.milavio.data.di

import com.milavio.data.features.caller_log.CallerLogRestSource
import com.milavio.data.features.enrich.EnrichRestSource
import com.milavio.data.features.user.UserRestSource
import org.koin.dsl.module
import retrofit2.Retrofit

@Suppress("unused")
val restSourcesModule = module {
    single<EnrichRestSource> { provideEnrichRestSource(get()) }
    single<UserRestSource> { provideUserRestSource(get()) }
    single<CallerLogRestSource> { provideCallerLogRestSource(get()) }
}

/**
 * `retrofit.create` returns a generated proxy that turns each annotated interface method into an
 * HTTP call using that Retrofit's base URL, client and converter.
 */
private fun provideEnrichRestSource(retrofit: Retrofit): EnrichRestSource {
    return retrofit.create(EnrichRestSource::class.java)
}

private fun provideUserRestSource(retrofit: Retrofit): UserRestSource {
    return retrofit.create(UserRestSource::class.java)
}

private fun provideCallerLogRestSource(retrofit: Retrofit): CallerLogRestSource {
    return retrofit.create(CallerLogRestSource::class.java)
}
