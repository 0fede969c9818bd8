package com.milavio.domain.features.shared

/**
 * Contract to open/communicate with feature where user can log in to application with some credentials
 */
interface LoginCommander {
    /**
     * Only starts the flow; nothing reports back whether login succeeded.
     */
    fun startLogin()
}
