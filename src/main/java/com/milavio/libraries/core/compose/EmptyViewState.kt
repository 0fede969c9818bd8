/*
 * Singleton to use as the State type argument when a screen has no state.
 */
package com.milavio.libraries.core.compose

object EmptyViewState : BaseViewState
