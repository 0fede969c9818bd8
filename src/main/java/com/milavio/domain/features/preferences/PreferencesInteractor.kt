/*
 * Wraps PreferencesRepository in typed properties, each bound to one constant from
 * PreferencesKeys. Every read and write goes straight to the repository, with no caching in this
 * class. Theme, caller-log upload progress, enrich state, terms and opt-in versions, the migration
 * flag and the current user are stored here. The user is stored as a JSON string through
 * kotlinx.serialization.
 */
package com.milavio.domain.features.preferences

import com.milavio.domain.features.user.models.User
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class PreferencesInteractor(private val repository: PreferencesRepository) {


    val primaryColor: String?
        get() = repository.getString(PreferencesKeys.PRIMARY_COLOR)

    fun setPrimaryColor(newPrimaryColor: String) {
        repository.setString(PreferencesKeys.PRIMARY_COLOR, newPrimaryColor)
    }

    var callerLogLastUploadDate: Long
        get() = repository.getLong(PreferencesKeys.CALLER_LOG_LAST_UPLOAD_DATE)
        set(date) {
            repository.setLong(PreferencesKeys.CALLER_LOG_LAST_UPLOAD_DATE, date)
        }

    var callerLogPageSize: Int
        get() = repository.getInt(PreferencesKeys.CALLER_LOG_PAGE_SIZE)
        set(pageSize) {
            repository.setInt(PreferencesKeys.CALLER_LOG_PAGE_SIZE, pageSize)
        }

    /**
     * Backed by IS_ENRICH_STARTED and written only through setEnrichStarted.
     */
    val isErichStarted: Boolean
        get() = repository.getBoolean(PreferencesKeys.IS_ENRICH_STARTED)

    fun setEnrichStarted(isStarted: Boolean) {
        repository.setBoolean(PreferencesKeys.IS_ENRICH_STARTED, isStarted)
    }

    var isCallerLogDayUploaded: Boolean
        get() = repository.getBoolean(PreferencesKeys.IS_CALLER_LOG_DAY_COMPLETE)
        set(isUploaded) {
            repository.setBoolean(PreferencesKeys.IS_CALLER_LOG_DAY_COMPLETE, isUploaded)
        }

    /**
     * Backed by the key IS_CALLER_LOG_MONTH_COMPLETE, not by a first-start key.
     */
    var isCallerLogFirstStartCompleted: Boolean
        get() = repository.getBoolean(PreferencesKeys.IS_CALLER_LOG_MONTH_COMPLETE)
        set(isUploaded) {
            repository.setBoolean(PreferencesKeys.IS_CALLER_LOG_MONTH_COMPLETE, isUploaded)
        }

    var isCallerLogStarted: Boolean
        get() = repository.getBoolean(PreferencesKeys.IS_CALLER_LOG_STARTED)
        set(isStarted) {
            repository.setBoolean(PreferencesKeys.IS_CALLER_LOG_STARTED, isStarted)
        }


    var enrichBannerCount: Int
        get() = repository.getInt(PreferencesKeys.ENRICH_BANNER_COUNT)
        set(newCount) {
            repository.setInt(PreferencesKeys.ENRICH_BANNER_COUNT, newCount)
        }

    /**
     * getLSMTos and setSMTos read and write the same LSM_TOS key.
     */
    fun getLSMTos(): Int = repository.getInt(PreferencesKeys.LSM_TOS)

    fun setSMTos(version: Int) {
        repository.setInt(PreferencesKeys.LSM_TOS, version)
    }

    var isDBMigrated: Boolean
        get() = repository.getBoolean(PreferencesKeys.IS_DB_MIGRATED)
        set(isMigrated) {
            repository.setBoolean(PreferencesKeys.IS_DB_MIGRATED, isMigrated)
        }

    var isLsmOptIn: Boolean
        get() = repository.getBoolean(PreferencesKeys.LSM_OPT_IN, true)
        set(lsmOptIn) {
            repository.setBoolean(PreferencesKeys.LSM_OPT_IN, lsmOptIn)
        }

    /**
     * Stores an integer version under LUSHA_OPT_IN rather than a boolean.
     */
    var lushaOptIn: Int
        get() = repository.getInt(PreferencesKeys.LUSHA_OPT_IN)
        set(version) {
            repository.setInt(PreferencesKeys.LUSHA_OPT_IN, version)
        }

    var user: User?
        get() {
            val json = repository.getString(PreferencesKeys.USER, null)
            // A missing or empty string returns null without calling the decoder; malformed JSON
            // would make decodeFromString throw.
            return if (json.isNullOrEmpty()) {
                null
            } else {
                Json.decodeFromString<User?>(json)
            }
        }
        set(user) {
            // Setting null stores the JSON text "null", which the getter decodes back to null.
            val json = Json.encodeToString(user)
            repository.setString(PreferencesKeys.USER, json)
        }
}
