package com.milavio.domain.features.caller_id

import com.milavio.domain.features.caller_id.models.Caller

class CallerIdInteractor(private val repository: CallerIdRepository) {

    /** The cached callers keyed by phone number. */
    fun getAllCallers(): HashMap<String, Caller> =
        repository.getAllCallers().associateByTo(HashMap()) { it.phone }

    /** Stores every entry under its map key, replacing what was cached for that number. */
    fun updateCallers(callers: Map<String, Caller>) =
        repository.insertCallers(callers.map { (phone, caller) -> caller.copy(phone = phone) })
}
