package com.milavio.domain.features.caller_id.models

/**
 * A caller-ID answer for one number. date is when the answer was received (cache age).
 */
data class Caller @JvmOverloads constructor(
    val phone: String,
    val name: String?,
    val isSpam: Boolean,
    val isExistOnServer: Boolean,
    val date: Long = System.currentTimeMillis()
)
