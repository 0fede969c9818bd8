/*
 * Pairs a telecom phone account handle with an id, label and phone number.
 */
package com.milavio.dialer.models

import android.telecom.PhoneAccountHandle

data class SIMAccount(
    val id: Int,
    val handle: PhoneAccountHandle,
    val label: String,
    val phoneNumber: String
)
