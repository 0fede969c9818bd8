package com.milavio.domain.features.user

import com.milavio.domain.features.user.models.UserPreferencesRequest

/**
 * Contract to work with users on a remote server
 */
interface UserRepository {

    /**
     * Update user preferences with [request].
     */
    suspend fun updatePreferences(request: UserPreferencesRequest)
}
