package com.milavio.domain.features.user.models

/**
 * Type of user registration
 */
enum class RegistrationType(val value: Int) {

    /**
     * unregistered user
     */
    ANONYMOUS(0),

    /**
     * Registered via facebook
     */
    FACEBOOK(1),

    /**
     * Registered via google (gmail)
     */
    GOOGLE(2)
}

/**
 * Throws IllegalArgumentException for any value without a matching entry, e.g. 3.
 */
fun getRegistrationTypeByValue(value: Int): RegistrationType {
    return RegistrationType.values().firstOrNull { it.value == value }
        ?: throw IllegalArgumentException("Cant find registration type with value = $value")
}
