/*
 * Callbacks for a login flow that ends as cancelled, failed with a message, or succeeded with a
 * User.
 */
package com.milavio.interfaces

import com.milavio.domain.features.user.models.User

interface FacebookLoginListener {

    fun onCancel()

    fun onError(message: String)

    fun onSuccess(user: User)
}
