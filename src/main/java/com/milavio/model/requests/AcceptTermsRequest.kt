/*
 * Gson-serialized request body carrying a nullable integer under JSON key lsm_tos.
 */
package com.milavio.model.requests

import com.google.gson.annotations.SerializedName

data class AcceptTermsRequest(
    @SerializedName("lsm_tos")
    val lsmTos: Int?

)
