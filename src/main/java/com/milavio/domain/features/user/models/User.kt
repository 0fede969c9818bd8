package com.milavio.domain.features.user.models

import kotlinx.serialization.Serializable

/**
 * The signed-in user, stored as JSON in the preferences. token is the server's jwt once the login
 * completes (the social token before that).
 */
@Serializable
data class User(
    val version: Int = 2,
    val registrationType: RegistrationType,
    var token: String?,
    val optionalIdentifier: String?,
    val displayName: String?,
    val email: String?,
    val firstName: String?,
    val lastName: String?,
    val imageUrl: String?
) {
    /** The display name, or else first and last name joined. */
    val fullName: String
        get() = displayName?.takeIf { it.isNotBlank() }
            ?: listOfNotNull(firstName, lastName).joinToString(" ").trim()
}
