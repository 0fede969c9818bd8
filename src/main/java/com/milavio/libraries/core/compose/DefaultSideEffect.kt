/*
 * Shared side effects: going back, navigating by deep-link request with an optional popUpTo
 * destination and inclusive flag, popping back to a destination, and showing a message.
 */
package com.milavio.libraries.core.compose

import androidx.annotation.IdRes
import androidx.navigation.NavDeepLinkRequest

interface DefaultSideEffect : BaseSideEffect {
    object NavigateBack : DefaultSideEffect
    class Navigate(
        val request: NavDeepLinkRequest,
        @IdRes val popUpTo: Int? = null,
        val inclusive: Boolean? = null
    ) : DefaultSideEffect

    class NavigateBackTo(
        @IdRes val to: Int,
        val inclusive: Boolean = false
    ) : DefaultSideEffect

    class ShowMessageTextRes(val textResId: String) : DefaultSideEffect
    class ShowMessageText(val text: String) : DefaultSideEffect
}
