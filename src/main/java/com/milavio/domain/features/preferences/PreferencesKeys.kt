/*
 * Holds the string keys that PreferencesInteractor uses for every stored value. Changing a string
 * here leaves data saved under the old key unread.
 */
package com.milavio.domain.features.preferences

object PreferencesKeys {
    const val PRIMARY_COLOR = "theme_color_pref"
    const val CALLER_LOG_LAST_UPLOAD_DATE = "callerLogLastUploadDate"
    const val CALLER_LOG_PAGE_SIZE = "callerLogPageSize"
    const val IS_ENRICH_STARTED = "is_enrich_started"
    const val IS_CALLER_LOG_DAY_COMPLETE = "isCallerLogDayComplete"
    /**
     * This key backs the caller-log first-start flag in PreferencesInteractor.
     */
    const val IS_CALLER_LOG_MONTH_COMPLETE = "isCallerLogMonthComplete"
    const val IS_CALLER_LOG_STARTED = "isCallerLogStarted"
    const val ENRICH_BANNER_COUNT = "enrichBannerCount"
    /**
     * The terms version is stored under "terms_version".
     */
    const val LSM_TOS = "terms_version"
    const val IS_DB_MIGRATED = "isDBMigrated"
    const val LUSHA_OPT_IN = "is_accept_lusha_opt_in"
    const val LSM_OPT_IN = "is_accept_lsm_opt_in"
    const val USER = "user"
}
