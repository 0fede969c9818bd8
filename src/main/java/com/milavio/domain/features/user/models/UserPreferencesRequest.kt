package com.milavio.domain.features.user.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * User settings object
 */
@Serializable
data class UserPreferencesRequest(

    /**
     * User LSM terms of use version
     */
    @SerialName("lsm_tos")
    val lsmTos: Int?,
)
