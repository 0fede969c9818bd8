/*
 * Exposes grouped call-log entries by passing the context and the from value straight to the
 * call-log logic singleton's database query.
 */
package com.milavio.di

import android.content.Context
import com.milavio.domain.features.call_log.CallLogRepository
import com.milavio.domain.features.call_log.models.GroupedCallLogs
import com.milavio.logic.CallLogLogic

class CallLogRepositoryImpl(private val context: Context) : CallLogRepository {
    override fun getCallLog(from: Long): List<GroupedCallLogs> {
        return CallLogLogic.getInstance().getGroupedCallsFromDB(context, from)
    }
}
