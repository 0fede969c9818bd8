package com.milavio.data.di

import com.milavio.domain.features.user.TokenProvider
import com.milavio.utils.OkHttpUtils
import okhttp3.OkHttpClient
import org.koin.dsl.module

val okHttpModule = module {
    single<OkHttpClient> { provideOkHttpClient(get()) }
}

/**
 * Every request carries "Authorization: bearer <token>" while a user is signed in.
 */
private fun provideOkHttpClient(tokenProvider: TokenProvider): OkHttpClient =
    OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = tokenProvider.getToken()
            val request = chain.request()
            chain.proceed(
                if (token.isNullOrEmpty()) request
                else request.newBuilder().header("Authorization", "bearer $token").build()
            )
        }
        .addInterceptor(OkHttpUtils.getLoggingInterceptor())
        .build()
