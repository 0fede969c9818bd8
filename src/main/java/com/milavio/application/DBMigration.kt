package com.milavio.application

import com.milavio.data.features.caller_id.CallerIdDAO
import com.milavio.data.features.caller_id.models.CallerEntity
import com.milavio.domain.features.caller_id.models.Caller
import com.milavio.domain.features.preferences.PreferencesInteractor
import io.paperdb.Paper
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Database migration class that provides the ability to execute data base migrations if needed
 * between versions.
 * **/
class DBMigration: CoroutineScope, KoinComponent {
    private val callerIdDao: CallerIdDAO by inject()
    private val preferencesInteractor: PreferencesInteractor by inject()
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    override val coroutineContext: CoroutineContext = scope.coroutineContext
    private var stepFailed = false

    /**Add migrations logic in order for each new step**/
    private fun emptyStep() {
    }

    /**Moves the cached caller id map
     * [callerIdCache: HashMap<String, Caller>] from Paper into the caller id DAO
     * **/
    private suspend fun migrateCallerIdCache() {
        // Runs on the IO dispatcher and returns only once the copy has ended, so the migration is
        // marked done after it.
        withContext(Dispatchers.IO) {
            try {
                val paperCallersMap: HashMap<String, Caller> =
                    Paper.book().read("cache_caller_id_map", HashMap<String, Caller>())!!
                if (paperCallersMap.isNotEmpty())
                    for ((key, value) in paperCallersMap.entries) {
                        callerIdDao.insertCaller(
                            CallerEntity(
                                phone = key,
                                name = value.name,
                                isSpam = value.isSpam,
                                isExistOnServer = value.isExistOnServer,
                                date = value.date
                            )
                        )
                    }
                // Deleted only after every insert succeeds; a thrown insert skips this and keeps
                // the key.
                Paper.book().delete("cache_caller_id_map")
            } catch (e: Exception) {
                Timber.e(e)
                stepFailed = true
            }
        }
    }

    /**Moves the LSM opt-in flag from Paper into the preferences**/
    private fun migratePrefOptIn() {
        try {
            // An absent key keeps the current preference (opted in unless set), so a step run again
            // after a failed one does not undo its earlier move.
            val optInResult: Boolean = Paper.book().read("pref_opt_in", preferencesInteractor.isLsmOptIn)!!
            preferencesInteractor.isLsmOptIn = optInResult
            // Removed only after the preference is written, so a failure keeps the old value.
            Paper.book().delete("pref_opt_in")
        } catch (e: Exception) {
            Timber.e(e)
            stepFailed = true
        }
    }

    /**Migration run checker and launcher method**/
    fun runMigration() {
        //check that migration not needed now and don't launch it
        if (!preferencesInteractor.isDBMigrated) {
            runBlocking {
                stepFailed = false
                // New steps go here in order, before the flag is set.
                emptyStep()
                migratePrefOptIn()
                migrateCallerIdCache()
                // Once set, later calls skip every step.
                if (!stepFailed) preferencesInteractor.isDBMigrated = true
            }
        }
    }
}
