/*
 * Sends app logs to the server as a gzipped JSON file. postAppLog serializes the request with
 * kotlinx.serialization, compresses it in memory, wraps it as a multipart form part and hands it
 * to the Retrofit source. postCallerLog forwards an already built part to the same endpoint.
 */
package com.milavio.data.features.caller_log

import com.milavio.domain.features.caller_log.CallerLogRepository
import com.milavio.domain.features.caller_log.models.CallerLogRequest
import com.milavio.domain.features.caller_log.models.CallerLogResponse
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPOutputStream
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

class CallerLogRepositoryImpl(private val callerLogRestSource: CallerLogRestSource) : CallerLogRepository {

    private fun buildLogPart(request: CallerLogRequest): MultipartBody.Part {
        val json = Json.encodeToString(request)

        val outputStream = ByteArrayOutputStream()
        val gzip = GZIPOutputStream(outputStream)
        gzip.write(json.toByteArray(StandardCharsets.UTF_8))
        gzip.flush()
        // Closing writes the gzip trailer, so the bytes must be read only after this or the
        // compressed output would be cut short.
        gzip.close()

        val compressed = outputStream.toByteArray()
        // The form field is named file with filename app_log, and the part's media type is
        // application/x-gzip.
        return MultipartBody.Part.createFormData(
            "file",
                "app_log",
            compressed.toRequestBody("application/x-gzip".toMediaType())
        )
    }

    override suspend fun postAppLog(request: CallerLogRequest): CallerLogResponse {
        return callerLogRestSource.postCallerLog(part = buildLogPart(request))
    }

    override suspend fun postCallerLog(boundary: String, part: MultipartBody.Part): CallerLogResponse {
        return callerLogRestSource.postCallerLog(part = part)
    }
}
