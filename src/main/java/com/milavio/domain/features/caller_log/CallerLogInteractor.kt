package com.milavio.domain.features.caller_log

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.milavio.domain.features.remote_config.RemoteConfigRepository
import com.milavio.services.AppLogCoroutineWorker
import java.util.concurrent.TimeUnit

class CallerLogInteractor(
    private val context: Context,
    private val remoteConfigRepository: RemoteConfigRepository
) {
    /**
     * Enqueues the app-log upload, tagged "appLogWorker", to run on a network every
     * callerLogPeriodicRunHours; a schedule already in place is kept.
     */
    fun schedulerFirstAppLogWorker() {
        val request = PeriodicWorkRequestBuilder<AppLogCoroutineWorker>(
            remoteConfigRepository.callerLogPeriodicRunHours.toLong(), TimeUnit.HOURS
        )
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .addTag(AppLogCoroutineWorker.TAG)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(AppLogCoroutineWorker.TAG, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
