/*
 * Runs a one-off background job that posts a score increase to the remote user API and records the
 * outcome. startIncreaseScoreCoroutineWorker enqueues it with scoreType "0". doWork first promotes
 * the worker to the foreground with a notification, then suspends in increaseScore until the
 * Retrofit callback fires. A result code of 0 sets the scoreSent preference, while an HTTP error,
 * a nonzero result code or a network failure is reported to analytics instead. doWork returns
 * success even when the call fails, because those paths resume normally rather than throw.
 */
package com.milavio.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf

import com.orhanobut.logger.Logger
import com.milavio.R
import com.milavio.logic.UserManager
import com.milavio.model.remote.ApiController
import com.milavio.model.remote.RemoteUserApi
import com.milavio.model.requests.IncreaseScoreRequest
import com.milavio.model.responds.BaseResponse
import com.milavio.ui.activities.BaseAppLauncherActivity
import com.milavio.utils.AnalyticsUtils
import com.milavio.utils.FilesUtils

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class IncreaseScoreCoroutineWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Builds the notification that keeps the worker in the foreground with id 1; tapping it opens
     * BaseAppLauncherActivity.
     */
    private fun createForegroundInfo(): ForegroundInfo {
        val title = applicationContext.getString(R.string.app_name)
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel2(
                    applicationContext.packageName + ".RegisterAnonymousLoginService",
                    "My Background Service"
                )
            } else {
                ""
            }

        val intent = Intent(applicationContext, BaseAppLauncherActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses and refreshes a matching pending intent;
        // FLAG_IMMUTABLE is required when targeting Android 12 or later.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification =
            NotificationCompat.Builder(applicationContext, channelId)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher_merge)
                .setContentIntent(pendingIntent)
                .build()

        // Android 14 and later require a foreground service type, so the short-service type is
        // declared there only.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(1, notification)
        } else {
            ForegroundInfo(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE)
        }
    }

    /**
     * Only reached on API 26+, where channels exist; IMPORTANCE_NONE keeps posts on this channel
     * from being shown. Returns the id unchanged so the caller can pass it straight to the
     * builder.
     */
    private fun createNotificationChannel2(channelId: String, channelName: String): String {
        val chan =
            NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_NONE
            )
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service =
            applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }


    /**
     * Bridges Retrofit's enqueue callback into a suspend call; every callback branch resumes
     * exactly once, so doWork continues after the reply. scoreType comes from the input data and
     * is null if missing.
     */
    private suspend fun increaseScore() {
        suspendCoroutine<Unit> { continuation ->
            val service = ApiController.createService(RemoteUserApi::class.java)

            service.increaseScore(
                    "bearer ${UserManager.getInstance().getToken()}",
                    IncreaseScoreRequest(inputData.getString("scoreType"))
                )
                .enqueue(object : Callback<BaseResponse> {
                    override fun onFailure(call: Call<BaseResponse>, t: Throwable) {
                        // No response arrived, so both codes are reported as -1.
                        reportIncreaseScoreFailure(-1, -1, t.message)
                        continuation.resume(Unit)
                    }

                    override fun onResponse(call: Call<BaseResponse>, response: Response<BaseResponse>) {
                        if (response.isSuccessful) {
                            // A missing body gives a null resultCode, which fails this check and
                            // is reported as resultCode -1 with a null message.
                            if (response.body()?.resultCode == 0) {
                                FilesUtils.saveToPreferences("scoreSent", true)
                            } else {
                                reportIncreaseScoreFailure(
                                    response.body()?.resultCode ?: -1, -1, response.body()?.message
                                )
                            }
                        }
                        else {
                            // HTTP error such as 500: only the status code is known, and
                            // resultCode stays -1.
                            reportIncreaseScoreFailure(-1, response.code(), null)
                        }
                        // Without this resume the coroutine would never continue and the worker
                        // would hang.
                        continuation.resume(Unit)
                    }
                })
        }
    }

    private fun reportIncreaseScoreFailure(resultCode: Int, httpCode: Int, errorMessage: String?) {
        AnalyticsUtils.increaseScoreFailed(applicationContext, resultCode, httpCode, errorMessage)
    }

    /**
     * Only exceptions thrown synchronously, such as while building the service, end up here as
     * failure; API errors do not.
     */
    override suspend fun doWork(): Result {
        // Mark the Worker as important
        setForeground(createForegroundInfo())

        return try {
            increaseScore()
            Result.success()
        } catch (e: Exception) {
            Logger.d(e)
            Result.failure()
        }
    }
}

/**
 * Enqueues an unconstrained, unnamed request, so every call schedules another separate score
 * increase.
 */
fun startIncreaseScoreCoroutineWorker(context: Context) {
    val request = OneTimeWorkRequestBuilder<IncreaseScoreCoroutineWorker>()
        .setInputData(workDataOf("scoreType" to "0"))
        .build()

    WorkManager.getInstance(context).enqueue(request)
}
