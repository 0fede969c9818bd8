/*
 * Declares how the call log is read, as a list of grouped entries.
 */
package com.milavio.data.features.call_log

import com.milavio.domain.features.call_log.models.GroupedCallLogs

interface CallLogRepository {
    fun getCallLog(): List<GroupedCallLogs>
}
