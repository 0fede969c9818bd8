package com.milavio.dialer.helpers

import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import android.telecom.VideoProfile

/** What the phone holds now: no call, one call, or one active call and one on hold. */
sealed class PhoneState
object NoCall : PhoneState()
class SingleCall(val call: Call) : PhoneState()
class TwoCalls(val active: Call, val onHold: Call) : PhoneState()

/**
 * Keeps the calls that CallService gets from telecom and tells listeners (the call screen) when
 * any of them changes.
 */
object CallManager {

    private var inCallService: InCallService? = null
    private val calls = mutableListOf<Call>()
    private val listeners = mutableListOf<() -> Unit>()
    var audioState: CallAudioState? = null
        private set

    private val callback = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) = notifyListeners()
        override fun onDetailsChanged(call: Call, details: Call.Details) = notifyListeners()
    }

    fun setInCallService(service: InCallService?) {
        inCallService = service
    }

    fun onCallAdded(call: Call) {
        calls.add(call)
        call.registerCallback(callback)
        notifyListeners()
    }

    fun onCallRemoved(call: Call) {
        calls.remove(call)
        call.unregisterCallback(callback)
        notifyListeners()
    }

    fun onAudioStateChanged(audioState: CallAudioState) {
        this.audioState = audioState
        notifyListeners()
    }

    fun getPhoneState(): PhoneState = when (calls.size) {
        0 -> NoCall
        1 -> SingleCall(calls[0])
        else -> {
            val onHold = calls.firstOrNull { it.state == Call.STATE_HOLDING } ?: calls[1]
            TwoCalls(calls.first { it != onHold }, onHold)
        }
    }

    /** The call the screen shows: the only one, else the one not on hold. */
    fun getPrimaryCall(): Call? = when (val state = getPhoneState()) {
        is SingleCall -> state.call
        is TwoCalls -> state.active
        NoCall -> null
    }

    fun accept() {
        getPrimaryCall()?.answer(VideoProfile.STATE_AUDIO_ONLY)
    }

    /** A ringing call is rejected, any other is hung up. */
    fun reject() {
        val call = getPrimaryCall() ?: return
        if (call.state == Call.STATE_RINGING) call.reject(false, null) else call.disconnect()
    }

    fun toggleHold() {
        val call = getPrimaryCall() ?: return
        if (call.state == Call.STATE_HOLDING) call.unhold() else call.hold()
    }

    fun setMuted(muted: Boolean) {
        inCallService?.setMuted(muted)
    }

    fun addListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: () -> Unit) {
        listeners.remove(listener)
    }

    private fun notifyListeners() = listeners.toList().forEach { it() }
}
