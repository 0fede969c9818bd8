package com.milavio.model.requests

import com.google.gson.annotations.SerializedName

data class IncreaseScoreRequest(
    @SerializedName("score_type")
    val scoreType: String?
)
