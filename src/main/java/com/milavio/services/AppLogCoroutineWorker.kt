package com.milavio.services

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.milavio.domain.features.app.AppRepository
import com.milavio.domain.features.call_log.CallLogRepository
import com.milavio.domain.features.caller_log.CallerLogRepository
import com.milavio.domain.features.caller_log.models.Call
import com.milavio.domain.features.caller_log.models.CallerLogRequest
import com.milavio.domain.features.contacts.ContactsRepository
import com.milavio.domain.features.preferences.PreferencesInteractor
import com.milavio.domain.features.remote_config.RemoteConfigRepository
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Uploads the calls made since the last upload (on the first run, the last callerLogFirstRunDays
 * days) to the server's app log, in pages of the size the server last asked for. Calls shorter
 * than callerLogSpamDurationSeconds are flagged as spam.
 */
class AppLogCoroutineWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    companion object {
        const val TAG = "appLogWorker"
    }

    private val callerLogRepository: CallerLogRepository by inject()
    private val callLogRepository: CallLogRepository by inject()
    private val contactsRepository: ContactsRepository by inject()
    private val preferencesInteractor: PreferencesInteractor by inject()
    private val remoteConfigRepository: RemoteConfigRepository by inject()
    private val appRepository: AppRepository by inject()

    override suspend fun doWork(): Result {
        if (!remoteConfigRepository.isCallerLogEnabled) return Result.success()
        val now = System.currentTimeMillis()
        val from = if (preferencesInteractor.isCallerLogFirstStartCompleted) {
            preferencesInteractor.callerLogLastUploadDate
        } else {
            now - TimeUnit.DAYS.toMillis(remoteConfigRepository.callerLogFirstRunDays.toLong())
        }
        preferencesInteractor.isCallerLogStarted = true
        return try {
            val spamSeconds = remoteConfigRepository.callerLogSpamDurationSeconds
            val calls = callLogRepository.getCallLog(from)
                .flatMap { it.callLogsList.orEmpty() }
                .filter { it.callDate in from until now }
                .map {
                    Call(
                        spam = if (it.callDuration < spamSeconds) 1 else 0,
                        id = it.id?.toIntOrNull(),
                        inContacts = it.contactId > 0,
                        number = it.phoneNumber,
                        type = it.directionCode,
                        date = it.callDate.toString()
                    )
                }
            val pageSize = preferencesInteractor.callerLogPageSize.takeIf { it > 0 } ?: maxOf(calls.size, 1)
            for (page in calls.chunked(pageSize)) {
                val response = callerLogRepository.postAppLog(
                    CallerLogRequest(
                        addressBookCountryCode = contactsRepository.getContactsCountryCode(),
                        calls = page,
                        simCountryCode = contactsRepository.getSimCountryCode(),
                        deviceId = appRepository.deviceId
                    )
                )
                response.result?.pageSize?.let { preferencesInteractor.callerLogPageSize = it }
            }
            preferencesInteractor.callerLogLastUploadDate = now
            preferencesInteractor.isCallerLogFirstStartCompleted = true
            Result.success()
        } catch (e: Exception) {
            Timber.e(e)
            Result.failure()
        }
    }
}
