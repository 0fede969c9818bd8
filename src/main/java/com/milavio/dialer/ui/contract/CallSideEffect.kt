/*
 * One-off results of the call screen: the call ended, or an SMS is to be sent to a number.
 */
package com.milavio.dialer.ui.contract

import com.milavio.libraries.core.compose.BaseSideEffect

interface CallSideEffect : BaseSideEffect {
    object CallIsEnded : CallSideEffect
    data class SmsMessage(val number: String) : CallSideEffect
}
