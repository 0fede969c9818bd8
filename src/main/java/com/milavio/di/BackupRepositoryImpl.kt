/*
 * Schedules a one-off silent backup as a WorkManager job that runs only while the network is
 * connected and retries with exponential backoff starting at 3 seconds.
 */
package com.milavio.di

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.orhanobut.logger.Logger
import com.milavio.domain.features.backups.BackupRepository
import com.milavio.logic.UserManager
import com.milavio.services.SilentBackupCoroutineWorker
import com.milavio.utils.PermissionUtils
import java.util.concurrent.TimeUnit

class BackupRepositoryImpl(private val context: Context) : BackupRepository {
    override fun scheduleSilentBackup() {
        // Nothing is queued without a signed-in user and contacts permission, so calls made before
        // login are silently ignored.
        if (UserManager.getInstance().getUser() == null ||
            !PermissionUtils.hasContactsPermissions(context)) return

        Logger.i("-- silent backup job scheduled")
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val singleSyncRequest = OneTimeWorkRequest
            .Builder(SilentBackupCoroutineWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 3000, TimeUnit.MILLISECONDS)
            .build()

        // A unique name with REPLACE cancels any pending or running request of the same name
        // before the new one is queued, so repeated calls never stack backups.
        WorkManager.getInstance(context)
            .enqueueUniqueWork("tag_single_run", ExistingWorkPolicy.REPLACE, singleSyncRequest)
    }

    override fun scheduleSilentPeriodicBackup() {

    }
}
