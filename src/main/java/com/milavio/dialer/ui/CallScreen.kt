/*
 * A composable that picks one call screen from the view model's current call state. User actions
 * go back to the view model as events.
 */
package com.milavio.dialer.ui

import androidx.compose.runtime.Composable
import com.milavio.dialer.ui.contract.CallEvent

@Composable
fun CallScreen(viewModel: CallViewModel) {
    // The incoming screen forwards any event it emits, while the outgoing screen exposes only end
    // call, which is sent as CallEvent.OnEndCall.
    when (val state = viewModel.viewState.callState) {
        CallState.NoCall -> NoCallScreen()
        is CallState.Incoming -> IncomingCallScreen(
            callContact = state.callContact,
            obtainEvent = { viewModel.obtainEvent(it) }
        )

        is CallState.Outgoing -> OutgoingCallScreen(
            callContact = state.callContact,
            callScreenButtonsState = state.buttonsState,
            onEndCallClick = { viewModel.obtainEvent(CallEvent.OnEndCall) }
        )

        CallState.Disconnected -> DisconnectedCallScreen()
        else -> {}
    }
}
