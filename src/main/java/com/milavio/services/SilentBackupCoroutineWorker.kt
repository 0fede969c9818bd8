/*
 * Runs a contacts backup as a WorkManager job on the IO dispatcher. doWork calls uploadBackup,
 * which starts BackupLogic's initial backup only when its guard passes. Any exception is logged
 * and turned into a failure result.
 */
package com.milavio.services

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.orhanobut.logger.Logger
import com.milavio.logic.BackupLogic
import com.milavio.logic.OptOutLogic
import com.milavio.logic.UserManager
import com.milavio.utils.PermissionUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SilentBackupCoroutineWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Tag names for one-off and recurring scheduling of this worker.
     */
    companion object {
        const val TAG_SINGLE_RUN = "tag_single_run"

        const val TAG_RECURRING_RUN = "tag_recurring_run"
    }

    private fun uploadBackup() {
        val logTag = "SilentBackupJob uploadBackup"
        Logger.i(logTag)
        // Without a signed-in user, the opt-in preference or contacts permission, the run does
        // nothing and still returns success.
        if (UserManager.getInstance().getUser() != null && OptOutLogic.getInstance().readOptInPref()
            && PermissionUtils.hasContactsPermissions(applicationContext)) {
            BackupLogic.getInstance().startInitialBackup(applicationContext)
        }
    }

    override suspend fun doWork(): Result {
        // The backup is started synchronously, so switching to IO keeps that work off the worker's
        // default dispatcher.
        return withContext(Dispatchers.IO) {
            try {
                uploadBackup()

                Result.success()
            } catch (e: Exception) {
                Logger.d(e)
                Result.failure()
            }
        }

    }
}
