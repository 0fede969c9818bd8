package com.milavio.services

import android.telecom.Call
import android.telecom.CallScreeningService

/**
 * Implementation of CallScreeningService that screens incoming calls.
 *
 * The CallScreeningService allows the app to examine incoming calls and decide if they should be allowed,
 * rejected, or skipped. This service currently allows all incoming calls.
 */
class SimpleCallScreeningService : CallScreeningService() {

    /**
     * Applies call blocking based on the specified blocking status.
     *
     * When isBlocked is true, the incoming call is disallowed, rejected, and will not appear in the call log,
     * and no notifications will be shown. When isBlocked is false, the call is allowed as per regular call handling.
     *
     * @param callDetails Call details related to the incoming call.
     * @param isBlocked Boolean indicating whether the call should be blocked.
     */
    private fun applyCallBlocking(callDetails: Call.Details, isBlocked: Boolean) {
        // All four flags follow isBlocked together, so a call is either fully blocked or handled
        // normally.
        val response = CallResponse.Builder()
            .setDisallowCall(isBlocked)     // Specifies whether the call should be blocked.
            .setRejectCall(isBlocked)       // Specifies whether the call should be automatically rejected.
            .setSkipCallLog(isBlocked)      // Specifies whether the call should be left out of the call log.
            .setSkipNotification(isBlocked) // Specifies whether the notification for the call should be skipped.
            .build()
        // Every screened call must get exactly one respondToCall. Without it, the system handles
        // the call only after its screening timeout.
        respondToCall(callDetails, response)
    }

    /**
     * Decides whether an incoming call should be blocked or allowed.
     *
     * This method is called for every incoming call. Currently, it allows all calls
     * by passing `false` to the isBlocked parameter, indicating that the call should not be blocked.
     *
     * @param callDetails Object containing details about the incoming call.
     */
    override fun onScreenCall(callDetails: Call.Details) {
        // Passing false means every incoming call is allowed, logged and notified as usual.
        applyCallBlocking(callDetails, false)
    }
}
