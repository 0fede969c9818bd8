package com.milavio.domain.features.user

/**
 * Provides access to user token
 */
interface TokenProvider {

    /**
     * Provides user token
     * @return user token or null if user is not logged in (anonymous user)
     */
    fun getToken(): String?
}
