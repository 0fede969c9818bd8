package com.milavio.model.requests

import com.google.gson.annotations.SerializedName
import com.milavio.model.common.DeviceModel

/**
 * Body of the login call. token is the social (Google/Facebook) token, or none for an anonymous
 * user.
 */
data class LoginRequest(
    @SerializedName("registration_type")
    val registrationType: Int,
    @SerializedName("app_version")
    val appVersion: String?,
    @SerializedName("os_version")
    val osVersion: String?,
    @SerializedName("token")
    val token: String?,
    @SerializedName("app_id")
    val appId: Int,
    @SerializedName("country")
    val country: String?,
    @SerializedName("language")
    val language: String?,
    @SerializedName("device")
    val device: DeviceModel?
)
