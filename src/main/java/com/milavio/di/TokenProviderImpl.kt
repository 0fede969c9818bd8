/*
 * Supplies the current token from the UserManager singleton; the result may be null.
 */
package com.milavio.di

import com.milavio.domain.features.user.TokenProvider
import com.milavio.logic.UserManager

class TokenProviderImpl : TokenProvider {
    override fun getToken(): String? {
        return UserManager.getInstance().getToken()
    }
}
