/*
 * Receives calls from the Android telecom framework, passes each one to CallManager, and keeps the
 * ongoing-call notification in step with call state. One shared Call.Callback is registered on
 * every added call and unregistered when that call is removed. The service reference is stored in
 * CallManager on each added call and cleared once no calls remain. The call screen activity opens
 * for outgoing calls, or when the screen is off or the device is locked. It opens again when the
 * primary call ends while other calls remain.
 */
package com.milavio.dialer.services

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.telecom.Call
import android.telecom.CallAudioState
import android.telecom.InCallService
import com.milavio.dialer.activities.CallActivity
import com.milavio.dialer.extensions.isOutgoing
import com.milavio.dialer.extensions.powerManager
import com.milavio.dialer.helpers.CallManager
import com.milavio.dialer.helpers.CallNotificationManager
import com.milavio.dialer.helpers.NoCall

class CallService : InCallService() {

    private val notificationManager by lazy { CallNotificationManager(this) }

    /**
     * One listener instance serves all calls: a disconnecting or disconnected state cancels the
     * notification, and any other state rebuilds it.
     */
    private val callListener = object : Call.Callback() {
        override fun onStateChanged(call: Call, state: Int) {
            super.onStateChanged(call, state)
            when (state) {
                Call.STATE_DISCONNECTED,
                Call.STATE_DISCONNECTING -> notificationManager.cancelNotification()
                else -> notificationManager.setupNotification()
            }
        }
    }

    @SuppressLint("LaunchActivityFromNotification", "MissingPermission")
    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        CallManager.onCallAdded(call)
        CallManager.setInCallService(this)
        call.registerCallback(callListener)
        val systemService = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        val isDeviceLocked = systemService.isDeviceLocked
        // An incoming call on an awake, unlocked device gets only the notification; every other
        // case also opens the call screen.
        if (powerManager.isInteractive && !call.isOutgoing && !isDeviceLocked) {
            notificationManager.setupNotification()
        } else {
            try {
                notificationManager.setupNotification()
                startActivity(CallActivity.getStartIntent(this))
            } catch (e: Exception) {
                notificationManager.setupNotification()
            }
        }
    }

    override fun onCallAudioStateChanged(audioState: CallAudioState?) {
        super.onCallAudioStateChanged(audioState)
        if (audioState != null) {
            CallManager.onAudioStateChanged(audioState)
        }
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        call.unregisterCallback(callListener)
        // This is checked before CallManager.onCallRemoved runs, so the comparison uses the
        // primary call as it stood before the removal.
        val isPrimaryCall = call == CallManager.getPrimaryCall()
        CallManager.onCallRemoved(call)
        // With no calls left, the service reference is dropped and the notification is cancelled.
        // Otherwise the notification is refreshed, and the call screen reopens if the removed call
        // was primary.
        if (CallManager.getPhoneState() == NoCall) {
            CallManager.setInCallService(null)
            notificationManager.cancelNotification()
        } else {
            notificationManager.setupNotification()
            if (isPrimaryCall) {
                startActivity(CallActivity.getStartIntent(this))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        notificationManager.cancelNotification()
    }
}
