/*
 * A sealed set of states that CallScreen renders; only Incoming and Outgoing carry data.
 */
package com.milavio.dialer.ui

import com.milavio.dialer.models.CallContact
import com.milavio.libraries.core.compose.BaseViewState

sealed class CallState : BaseViewState {

    object NoCall : CallState()

    object Disconnected : CallState()

    data class Incoming(
        val callContact: CallContact
    ) : CallState()

    /**
     * Carries the button state that the outgoing screen needs.
     */
    data class Outgoing(
        val callContact: CallContact,
        val buttonsState: CallScreenButtonsState
    ) : CallState()
}
