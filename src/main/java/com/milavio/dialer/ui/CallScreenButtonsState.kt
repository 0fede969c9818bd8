/*
 * Button state for the outgoing call screen; the test flag defaults to false.
 */
package com.milavio.dialer.ui

data class CallScreenButtonsState(
    val isTestEnabled: Boolean = false
)
