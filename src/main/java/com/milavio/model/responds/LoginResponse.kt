package com.milavio.model.responds

import com.google.gson.annotations.SerializedName

/**
 * Reply to login and token conversion. A result code other than 0 is a refusal, explained by
 * errorMessage.
 */
data class LoginResponse(
    @SerializedName("result_code")
    val resultCode: Int = 0,
    @SerializedName("error_message")
    val errorMessage: String? = null,
    @SerializedName("jwt")
    val jwt: String? = null,
    @SerializedName("is_data_exist")
    val isDataExist: Boolean = false
)
