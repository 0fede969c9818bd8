package com.milavio.dialer.ui

import androidx.compose.runtime.Composable
import com.milavio.dialer.ui.contract.CallEvent

@Composable
fun CallScreen(viewModel: CallViewModel) {
    // One screen per call state; every button only posts an event to the view model.
    when (val state = viewModel.viewState.callState) {
        CallState.NoCall -> NoCallScreen()
        is CallState.Incoming -> IncomingCallScreen(
            callName = state.callContact.name,
            callNumber = state.callContact.number,
            callActions = null,
            callStatus = null,
            onTestDeclineAndMessageClick = { viewModel.obtainEvent(CallEvent.OnAcceptCall) },
            onTestDeclineAndNotifyClick = { viewModel.obtainEvent(CallEvent.OnDeclineCall) },
            onMessageClick = { viewModel.obtainEvent(CallEvent.OnSendMessage) }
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
