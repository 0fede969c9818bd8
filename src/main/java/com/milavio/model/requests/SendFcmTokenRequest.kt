package com.milavio.model.requests

import com.google.gson.annotations.SerializedName
import com.milavio.model.common.DeviceModel

/**
 * Body of the anonymous registration; accounts holds SHA-256 hashes of the device's accounts.
 */
data class SendFcmTokenRequest(
    @SerializedName("app_version")
    val appVersion: String?,
    @SerializedName("os_version")
    val osVersion: String?,
    @SerializedName("fcm_token")
    val fcmToken: String?,
    @SerializedName("app_id")
    val appId: Int,
    @SerializedName("accounts")
    val accounts: List<String>?,
    @SerializedName("country")
    val country: String?,
    @SerializedName("language")
    val language: String?,
    @SerializedName("device")
    val device: DeviceModel?
)
