/*
 * Adapts the Room caller_id DAO to the domain caller repository, converting entities to Caller on
 * reads and Caller to CallerEntity on writes.
 */
package com.milavio.data.features.caller_id

import com.milavio.data.features.caller_id.models.CallerEntity
import com.milavio.domain.features.caller_id.CallerIdRepository
import com.milavio.domain.features.caller_id.models.Caller

class CallerIdRepositoryImpl(private val callerIdDAO: CallerIdDAO) :
    CallerIdRepository {

    override fun getAllCallers() = callerIdDAO.getAllCallers().map {
        it.mapToDomain()
    }

    override fun insertCaller(caller: Caller) = callerIdDAO.insertCaller(CallerEntity.fromDomain(caller))

    /**
     * Converts every caller first, then writes the whole list in one DAO call.
     */
    override fun insertCallers(callers: List<Caller>) =
        callerIdDAO.insertCallers(callers.map { CallerEntity.fromDomain(it) })

}
