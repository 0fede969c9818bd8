/*
 * Because T is declared out, the Nothing-typed Loading, Empty and Error values fit a
 * DefaultViewState of any T, and a when over the sealed set is exhaustive.
 */
package com.milavio.libraries.core.compose

/**
 * Represents a specific screen state. This view state tells the UI what to show.
 */
sealed interface DefaultViewState<out T> : BaseViewState {
    object Loading : DefaultViewState<Nothing>

    object Empty : DefaultViewState<Nothing>

    data class Error(
        val throwable: Throwable
    ) : DefaultViewState<Nothing>

    data class Data<T>(
        val value: T
    ) : DefaultViewState<T>
}
