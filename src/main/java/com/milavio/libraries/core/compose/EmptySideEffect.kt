/*
 * Singleton to use as the SideEffect type argument when a screen emits no side effects.
 */
package com.milavio.libraries.core.compose

object EmptySideEffect : BaseSideEffect
