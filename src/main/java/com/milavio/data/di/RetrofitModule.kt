/*
 * Provides the shared JSON configuration and the Retrofit instance built from it. The
 * `ServerUrlProvider` and `OkHttpClient` that the three `get()` calls resolve by type must be
 * registered in another module of the same Koin graph.
 */
package com.milavio.data.di

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import com.milavio.data.common.ServerUrlProvider
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import org.koin.dsl.module
import retrofit2.Retrofit

@OptIn(ExperimentalSerializationApi::class)
@Suppress("unused")
val retfofitModule = module {
    single<Json> { provideJson() }
    single<Retrofit> { provideRetrofit(get(), get(), get()) }
}

@OptIn(ExperimentalSerializationApi::class)
private fun provideJson(): Json {
    return Json {
        // Extra fields in server responses are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and absent keys decode as null for nullable
        // properties.
        explicitNulls = false
    }
}

/**
 * The URL is read once here, so because Retrofit is a singleton, later changes to `provider.url`
 * do not reach existing services.
 */
private fun provideRetrofit(provider: ServerUrlProvider, client: OkHttpClient, json: Json): Retrofit {
    val contentType = "application/json".toMediaType()
    return Retrofit.Builder()
        .baseUrl(provider.url)
        .client(client)
        .addConverterFactory(json.asConverterFactory(contentType))
        .build()
}
