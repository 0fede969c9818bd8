package com.milavio.domain.features.caller_id

import com.milavio.domain.features.caller_id.models.Caller

/**
 * The local caller-ID cache.
 */
interface CallerIdRepository {
    fun getAllCallers(): List<Caller>
    fun insertCaller(caller: Caller)
    fun insertCallers(callers: List<Caller>)
}
