package com.milavio.domain.features.caller_log

import com.milavio.domain.features.caller_log.models.CallerLogRequest
import com.milavio.domain.features.caller_log.models.CallerLogResponse
import okhttp3.MultipartBody

/**
 * Uploads the app's call log summary to the server.
 */
interface CallerLogRepository {
    suspend fun postAppLog(request: CallerLogRequest): CallerLogResponse
    suspend fun postCallerLog(boundary: String, part: MultipartBody.Part): CallerLogResponse
}
