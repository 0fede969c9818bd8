package com.milavio.domain.features.call_log

import com.milavio.domain.features.call_log.models.GroupedCallLogs

/**
 * Reads the device call log, grouped, from the given date on.
 */
interface CallLogRepository {
    fun getCallLog(from: Long): List<GroupedCallLogs>
}
