package com.milavio.data.features.user

import com.milavio.domain.features.user.models.UserPreferencesRequest
import com.milavio.utils.UrlUtils
import retrofit2.http.Body
import retrofit2.http.PUT

interface UserRestSource {
    @PUT(UrlUtils.PREFERENCES)
    suspend fun updatePreferences(@Body request: UserPreferencesRequest)
}
