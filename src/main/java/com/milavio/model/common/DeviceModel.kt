package com.milavio.model.common

import com.google.gson.annotations.SerializedName

/**
 * The device part of the login and registration requests.
 */
data class DeviceModel(
    @SerializedName("os")
    val os: String?,
    @SerializedName("unique_id")
    val uniqueId: String?,
    @SerializedName("manufacturer")
    val manufacturer: String?,
    @SerializedName("model")
    val model: String?
)
