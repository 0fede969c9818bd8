package com.milavio.model.remote.repositories

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.orhanobut.logger.Logger
import com.milavio.data.backup.AccountMetaData
import com.milavio.data.backup.BackupMetaData
import com.milavio.data.backup.DeviceMetaData
import com.milavio.interfaces.OnNetworkProgressListener
import com.milavio.logic.OptOutLogic
import com.milavio.logic.PackageLogic
import com.milavio.logic.UserManager
import com.milavio.model.DataWrapper
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteBackupApi
import com.milavio.model.remote.helpers.PRByteArrRequestBody
import com.milavio.model.remote.helpers.PRRequestBody
import com.milavio.model.responds.BackupResponse
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.AppUtils
import com.milavio.utils.DeviceUtils
import com.milavio.utils.FCMUtils
import com.milavio.utils.OkHttpUtils
import com.milavio.utils.RetrofitUtils
import com.milavio.utils.UrlUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.HashMap
import java.util.zip.GZIPOutputStream
import okhttp3.Headers.Companion.headersOf
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BackupRepository {
    private val tag = "BackupRepository"

    // Serializes the multipart body and compresses it with GZIP.
    private fun gzipMultipart(boundary: String, parts: List<MultipartBody.Part>): ByteArray {
        // The serialized text uses this boundary, so it must equal the one sent in the request's
        // "boundary" header or the parts cannot be split apart.
        val body = MultipartBody.Builder(boundary)
            .setType(MultipartBody.FORM)
            .apply {
                for (part in parts) {
                    addPart(part)
                }
            }
            .build()
        // The whole multipart body, every vCard file included, is held in memory as one string
        // before compression.
        val text = readBody(body)
        val out = ByteArrayOutputStream()
        val gzipStream: OutputStream = GZIPOutputStream(out)
        gzipStream.write(text.toByteArray(StandardCharsets.UTF_8))
        gzipStream.flush()
        // Closing writes the GZIP trailer, so the bytes are read only after close.
        gzipStream.close()
        return out.toByteArray()
    }

    private fun readBody(requestBody: RequestBody): String {
        val buffer = Buffer()
        requestBody.writeTo(buffer)
        return buffer.readUtf8()
    }

    private fun toMetadataJson(backup: BackupMetaData): String {
        val backupJO = JSONObject()
        // With org.json, putting a null value removes the key, so null fields are left out of the
        // metadata.
        backupJO.put("app_id", backup.app_id)
                .put("app_version", backup.app_version)
                .put("backup_type", backup.backupType)
                .put("os_version", backup.os_version)
                .put("schedule_type", backup.scheduleType)
                .put("device", backup.device.let { device: DeviceMetaData ->
                    JSONObject().apply {
                        put("device_type", device.deviceType)
                        put("name", device.name)
                        put("os", device.os)
                        put("unique_id", device.uniqueId)
                    }
                })
                .put("vcards", JSONArray().apply {
                    backup.vcards.forEach {
                        JSONObject().apply {
                            // This filename is also the suffix of the part name "vcard_<fileName>"
                            // used in the upload.
                            put("filename", it.fileName)
                            put("account", it.account.let { account: AccountMetaData ->
                                JSONObject().apply {
                                    put("account_type", account.accountType)
                                    put("email", account.email)
                                    put("name", account.name)
                                    put("unique_id", account.uniqueId)
                                }
                            })
                        }.also { put(it) }
                    }
                })
                .put("lsm_opt_in", OptOutLogic.getInstance().readOptInPref())
                .put("lusha_opt_in", true)

        return backupJO.toString()
    }


    /**
     * Returns at once; the LiveData gets one value, from the callback or from the catch block.
     * Retrofit calls back on the main thread on Android, so setValue is used.
     */
    fun uploadBackup(context: Context, token: String, boundary: String, backup: BackupMetaData, listener: OnNetworkProgressListener?): LiveData<DataWrapper<BackupResponse?>> {
        val result = MutableLiveData<DataWrapper<BackupResponse?>>()
        val wrapper = DataWrapper<BackupResponse?>()
        val uniqueFakeToken = FCMUtils.fakedTokenGenerator(10)
        try {
            var totalSize = 0L
            val parts = ArrayList<MultipartBody.Part>()
            val failedUploadsCount = HashMap<String, String>()
            backup.vcards.forEach {
                val headers = headersOf("Content-Disposition", "form-data; name=\"vcard_${it.fileName}\"; filename=\"${it.fileName}\"")
                failedUploadsCount[it.fileName] = it.path
                val file = File(it.path)
                // The total counts only vCard bytes, as only those bodies report progress: files
                // of 3000 and 5000 bytes give 8000.
                totalSize += file.length()
                val vcardBody = PRRequestBody(file, "text/vcard", listener)
                parts.add(MultipartBody.Part.create(headers, vcardBody))
            }

            // This fills in the caller's backup object, and it must come before toMetadataJson
            // reads it.
            backup.app_version = AppUtils.getVersionName(context)
            backup.os_version = DeviceUtils.getOsVersion()
            backup.app_id = PackageLogic.getApplicationId()

            val metadataJson = toMetadataJson(backup)
            Logger.json(metadataJson)
            val newBody = metadataJson
                    .toRequestBody("application/json".toMediaTypeOrNull())
            val headers = headersOf("Content-Disposition", "form-data; name=\"metadata\"; filename=\"metadat.json\"")
            // The metadata part always comes after every vCard part.
            parts.add(MultipartBody.Part.create(headers, newBody))

            Logger.e("Parts size: $totalSize")
            listener?.setTotalSize(totalSize)
            val headerToken = "bearer $token"
            val service = ApiController.createService(RemoteBackupApi::class.java)
            service.uploadBackup(headerToken, "YOUR_CLIENT_APP_KEY", uniqueFakeToken, parts).enqueue(object : Callback<BackupResponse> {
                override fun onFailure(call: Call<BackupResponse>, t: Throwable) {
                    wrapper.throwable = t
                    result.value = wrapper
                }

                override fun onResponse(call: Call<BackupResponse>, response: Response<BackupResponse>) {
                    if (response.isSuccessful) {
                        with(wrapper) {
                            data = response.body()
                            data?.transactionId = response.headers()["transaction-id"]
                        }
                    } else {
                        wrapper.throwable = java.lang.Exception(RetrofitUtils.handleErrorResponse(response))
                        wrapper.data?.transactionId = response.headers()["transaction-id"]
                    }
                    result.value = wrapper
                }
            })
        } catch (t: Throwable) {
            wrapper.throwable = t
            result.value = wrapper
        }
        return result
    }

    /**
     * The whole multipart is built, compressed and posted as one raw body, so progress counts
     * compressed bytes.
     */
    fun uploadGzipBackup(context: Context, token: String, boundary: String, backup: BackupMetaData, listener: OnNetworkProgressListener?): LiveData<DataWrapper<BackupResponse?>> {
        val result = MutableLiveData<DataWrapper<BackupResponse?>>()
        val wrapper = DataWrapper<BackupResponse?>()
        // Read before the try so the catch block can pass it to analytics.
        val lsmOptIn = !UserManager.getInstance().isSocialUser()
        try {
            val parts = ArrayList<MultipartBody.Part>()
            val failedUploadsCount = HashMap<String?, String?>()
            backup.vcards.forEach {
                val headers = headersOf("Content-Disposition", "form-data; name=\"vcard_${it.fileName}\"; filename=\"${it.fileName}\"")
                failedUploadsCount[it.fileName] = it.path
                val file = File(it.path)
                // Plain file bodies with no listener; progress is tracked on the compressed bytes
                // instead.
                val vcardBody = file.asRequestBody("text/vcard".toMediaTypeOrNull())
                parts.add(MultipartBody.Part.create(headers, vcardBody))
            }
            Logger.d("vCards in back: ${backup.vcards.count()} vCards in parts: ${parts.count()}")
            backup.app_version = AppUtils.getVersionName(context)
            backup.os_version = DeviceUtils.getOsVersion()
            backup.app_id = PackageLogic.getApplicationId()

            val metadataJson = toMetadataJson(backup)
            Logger.json(metadataJson)
            val newBody = metadataJson.toRequestBody("application/json".toMediaTypeOrNull())
            val headers = headersOf("Content-Disposition", "form-data; name=\"metadata\"; filename=\"metadat.json\"")
            parts.add(MultipartBody.Part.create(headers, newBody))

            Logger.e("Parts size: ${parts.count()}")
            val zippedMpBytes = gzipMultipart(boundary, parts)
            if (zippedMpBytes == null) {
                val msg = "Failed to GZip"
                Log.e(tag, "uploadBackup - $msg")
                Logger.e(msg, "uploadBackup")
                AnalyticsUtils.errorUploadBackupFail(context, "stage 0", msg, lsmOptIn, false, null)
                throw Exception(msg)
            }
            Logger.d("zippedMpBytes size: ${zippedMpBytes.count()}")
            // PRByteArrRequestBody sets this same total again when it is built.
            listener?.setTotalSize(zippedMpBytes.count().toLong())
            val url = UrlUtils.getUploadBackupsUrl()
            val fileBody: RequestBody = PRByteArrRequestBody(zippedMpBytes, "text/plain; charset=utf-8", listener)
            // A new client is built per call; FirebasePerfOkHttpClient wraps the enqueue to trace
            // it.
            val client: OkHttpClient = OkHttpClient.Builder()
                    .addInterceptor(OkHttpUtils.getLoggingInterceptor())
                    .build()
            val request: Request = Request.Builder()
                    .url(url)
                    .header("boundary", boundary)
                    .header("Authorization", "bearer $token")
                    .header("ClientAppKey", "YOUR_CLIENT_APP_KEY")
                    .post(fileBody)
                    .build()
            // OkHttp calls back on a background thread, hence postValue.
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : okhttp3.Callback {
                override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
                    wrapper.throwable = e
                    result.postValue(wrapper)
                }

                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    if (response.isSuccessful) {
                        with(wrapper) {
                            // The response body is not parsed; on success only the transaction id
                            // is filled in.
                            data = BackupResponse(0, null, null)
                            if (response.headers.names().contains("Transaction-ID")) {
                                data?.transactionId = response.headers["Transaction-ID"]
                            }
                        }
                    } else {
                        wrapper.throwable = java.lang.Exception(response.message)
                        if (response.headers.names().contains("Transaction-ID")) {
                            wrapper.data?.transactionId = response.headers["Transaction-ID"]
                        }
                    }
                    response.close()
                    result.postValue(wrapper)
                }
            })
        } catch (t: Exception) {
            Log.e(tag, "uploadBackup", t)
            Logger.e(t, "uploadBackup")
            AnalyticsUtils.errorUploadBackupFail(context, "stage 0", t.message, lsmOptIn, false, null)
            wrapper.throwable = t
            // This runs on the calling thread, so setValue needs the caller on the main thread.
            result.value = wrapper
        }
        return result
    }

}
