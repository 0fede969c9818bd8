package com.milavio.domain.features.remote_config

/**
 * Contract to get remote configs, like feature flags.
 */
interface RemoteConfigRepository {

    /**
     * Return value in seconds.
     */
    val callerLogSpamDurationSeconds: Int

    /**
     * Units differ per method and are in each name: seconds, days or hours.
     */
    val callerLogFirstRunDays: Int
    val callerLogPeriodicRunHours: Int
    val isCallerLogEnabled: Boolean
}
