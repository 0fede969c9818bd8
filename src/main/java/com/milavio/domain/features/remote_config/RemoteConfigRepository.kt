package com.milavio.domain.features.remote_config

/**
 * Contract to get remote configs, like feature flags.
 */
interface RemoteConfigRepository {

    /**
     * Return value in seconds.
     */
    fun getCallerLogSpamDurationSeconds(): Int

    /**
     * Units differ per method and are in each name: seconds, days or hours.
     */
    fun getCallerLogFirstRunDays(): Int
    fun getCallerLogPeriodicRunHours(): Int
    fun isCallerLogEnabled():Boolean
}
