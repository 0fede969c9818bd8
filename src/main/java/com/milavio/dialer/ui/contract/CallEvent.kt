/*
 * Actions the call screen can send, as BaseEvent subtypes; all but OnMute are singletons.
 */
package com.milavio.dialer.ui.contract

import com.milavio.libraries.core.compose.BaseEvent

interface CallEvent : BaseEvent {
    object OnAcceptCall : CallEvent
    object OnDeclineCall : CallEvent
    object OnEndCall : CallEvent
    /**
     * Carries the mute state being requested.
     */
    class OnMute(val muted: Boolean) : CallEvent
    object OnSendMessage : CallEvent
    object OnPauseCall : CallEvent
}
