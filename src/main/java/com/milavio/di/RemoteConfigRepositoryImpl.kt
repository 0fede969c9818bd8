/*
 * Reads caller-log settings from the remote-config singleton on each access rather than caching
 * them, and converts the three numeric settings to Int with toInt().
 */
package com.milavio.di

import com.milavio.domain.features.remote_config.RemoteConfigRepository
import com.milavio.logic.RemoteConfigLogic

class RemoteConfigRepositoryImpl : RemoteConfigRepository {
    override val callerLogSpamDurationSeconds: Int
        get() = RemoteConfigLogic.getInstance().callerLogSpamDuration.toInt()

    override val callerLogPeriodicRunHours: Int
        get() = RemoteConfigLogic.getInstance().callerLogPeriodicRunHours.toInt()

    override val callerLogFirstRunDays: Int
        get() = RemoteConfigLogic.getInstance().callerLogFirstRunDays.toInt()

    override val isCallerLogEnabled: Boolean
        get() = RemoteConfigLogic.getInstance().isCallerLogEnabled
}
