package com.milavio.model.remote

import com.milavio.model.responds.BackupResponse
import com.milavio.utils.UrlUtils
import okhttp3.MultipartBody
import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Plain (not gzipped) multipart upload of a backup: one "vcard_<file>" part per vCard file and a
 * "metadata" JSON part.
 */
interface RemoteBackupApi {
    @Multipart
    @POST(UrlUtils.UPLOAD_BACKUPS)
    fun uploadBackup(
        @Header("Authorization") token: String,
        @Header("ClientAppKey") clientAppKey: String,
        @Header("boundary") boundary: String,
        @Part parts: List<MultipartBody.Part>
    ): Call<BackupResponse>
}
