/*
 * Retrofit definition of a multipart POST to user/authenticated/app_log that uploads one part and
 * parses the reply as CallerLogResponse.
 */
package com.milavio.data.features.caller_log

import com.milavio.domain.features.caller_log.models.CallerLogResponse
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface CallerLogRestSource {
    @Multipart
    @POST("user/authenticated/app_log")
    suspend fun postCallerLog(
        @Part part: MultipartBody.Part,
    ): CallerLogResponse
}
