package com.milavio.data.features.user

import com.milavio.domain.features.user.UserRepository
import com.milavio.domain.features.user.models.UserPreferencesRequest

class UserRepositoryImpl(private val userRestSource: UserRestSource) : UserRepository {
    override suspend fun updatePreferences(request: UserPreferencesRequest) =
        userRestSource.updatePreferences(request)
}
