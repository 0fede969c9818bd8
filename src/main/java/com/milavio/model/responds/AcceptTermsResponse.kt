/*
 * Gson-mapped reply echoing lsm_tos plus a success flag; either may be null if absent.
 */
package com.milavio.model.responds

import com.google.gson.annotations.SerializedName

data class AcceptTermsResponse(
    @SerializedName("lsm_tos")
    val lsmTos: Int?,

    @SerializedName("success")
    val success: Boolean?
)
