package com.milavio.libraries.core.compose

/**
 * Represents a specific screen state. This view state tells the UI what to show.
 */
interface BaseViewState
