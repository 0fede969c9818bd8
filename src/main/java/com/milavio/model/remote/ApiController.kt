package com.milavio.model.remote

import com.milavio.utils.OkHttpUtils
import com.milavio.utils.UrlUtils
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the legacy Retrofit services (Gson bodies) against the current server base URL.
 */
object ApiController {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addInterceptor(OkHttpUtils.getLoggingInterceptor()).build()
    }

    @JvmStatic
    fun <S> createService(serviceClass: Class<S>): S = Retrofit.Builder()
        .baseUrl(UrlUtils.getBaseUrl() + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(serviceClass)
}
