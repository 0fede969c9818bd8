/*
 * Answers questions about the current user and keeps their settings in PreferencesInteractor,
 * while login state comes from TokenProvider. updatePreferences sends the locally stored LSM terms
 * version to the server, so a new version reaches the server only after setLSMTos stores it.
 */
package com.milavio.domain.features.user

import com.milavio.domain.features.preferences.PreferencesInteractor
import com.milavio.domain.features.user.models.User
import com.milavio.domain.features.user.models.UserPreferencesRequest

/**
 * User related interactor
 * Provides information about current user and allows updating user preferences
 */
class UserInteractor(
    private val preferencesInteractor: PreferencesInteractor,
    private val userRepository: UserRepository,
    private val tokenProvider: TokenProvider,
) {

    /**
     * A null token and an empty token both count as logged out.
     */
    fun isLogin(): Boolean =
        tokenProvider.getToken().let { !it.isNullOrEmpty() }

    fun isAcceptLushaOptIn() =
        preferencesInteractor.lushaOptIn != 0

    /**
     * True exactly when isAcceptLushaOptIn() is false, since both compare the same stored value
     * with 0.
     */
    val isShowEnrichBadge
        get() = preferencesInteractor.lushaOptIn == 0

    fun getUser(): User? =
        preferencesInteractor.user

    val lushaOptIn: Int
        get() = preferencesInteractor.lushaOptIn

    fun getLSMTos(): Int = preferencesInteractor.getLSMTos()

    /**
     * Updates user information on server
     */
    suspend fun updatePreferences() {
        userRepository.updatePreferences(
            UserPreferencesRequest(
                lsmTos = getLSMTos()
            )
        )
    }

    fun setLushaOptIn(version: Int) {
        preferencesInteractor.lushaOptIn = version
    }

    /**
     * Marks enrich as started
     */
    fun enrichStarted() {
        preferencesInteractor.setEnrichStarted(true)
    }

    fun logout() {
        // Clears only the stored user; isLogin reads the token, so this call does not change it.
        preferencesInteractor.user = null
    }

    fun setUser(user: User) {
        preferencesInteractor.user = user
    }

    fun setLSMTos(version: Int) {
        preferencesInteractor.setSMTos(version)
    }
}
