package com.milavio.dialer.ui

import android.content.Context
import android.telecom.Call
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.milavio.dialer.extensions.getCallContact
import com.milavio.dialer.helpers.CallManager
import com.milavio.dialer.models.CallContact
import com.milavio.dialer.ui.contract.CallEvent
import com.milavio.dialer.ui.contract.CallSideEffect
import com.milavio.dialer.ui.contract.CallViewState
import com.milavio.libraries.core.compose.ComposeMVIViewModel

/**
 * Follows CallManager's primary call: ringing shows the incoming screen, a dialing or active call
 * the outgoing one. When no call is left, the screen is told to close.
 */
class CallViewModel(private val context: Context) : ComposeMVIViewModel<CallViewState, CallEvent, CallSideEffect>() {

    override var viewState by mutableStateOf(CallViewState(CallState.NoCall))
        protected set

    private var contactCall: Call? = null
    private var contact: CallContact? = null
    private val listener: () -> Unit = { updateState() }

    init {
        CallManager.addListener(listener)
        updateState()
    }

    private fun updateState() {
        val call = CallManager.getPrimaryCall()
        if (call == null) {
            viewState = CallViewState(CallState.NoCall)
            sendSideEffect(CallSideEffect.CallIsEnded)
            return
        }
        if (call != contactCall) {
            contactCall = call
            contact = context.getCallContact(call)
        }
        val callContact = contact!!
        viewState = CallViewState(
            when (call.state) {
                Call.STATE_RINGING -> CallState.Incoming(callContact)
                Call.STATE_DISCONNECTING, Call.STATE_DISCONNECTED -> CallState.Disconnected
                else -> CallState.Outgoing(callContact, CallScreenButtonsState())
            }
        )
    }

    override fun obtainEvent(event: CallEvent) {
        when (event) {
            CallEvent.OnAcceptCall -> CallManager.accept()
            CallEvent.OnDeclineCall, CallEvent.OnEndCall -> CallManager.reject()
            is CallEvent.OnMute -> CallManager.setMuted(event.muted)
            CallEvent.OnSendMessage -> contact?.let { sendSideEffect(CallSideEffect.SmsMessage(it.number)) }
            CallEvent.OnPauseCall -> CallManager.toggleHold()
        }
    }

    override fun onCleared() {
        CallManager.removeListener(listener)
    }
}
