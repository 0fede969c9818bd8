package com.milavio.dialer.extensions

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.PhoneLookup
import android.telecom.Call
import com.milavio.dialer.models.CallContact

val Context.powerManager: PowerManager get() = getSystemService(Context.POWER_SERVICE) as PowerManager

/** From API 29 telecom gives the direction; before, an outgoing call is one still dialing. */
val Call.isOutgoing: Boolean
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        details.callDirection == Call.Details.DIRECTION_OUTGOING
    } else {
        state == Call.STATE_DIALING || state == Call.STATE_CONNECTING || state == Call.STATE_SELECT_PHONE_ACCOUNT
    }

/** The caller as the screen and notification show it: the contact's name, photo and number type when the number is saved. */
fun Context.getCallContact(call: Call): CallContact {
    val number = call.details.handle?.schemeSpecificPart ?: ""
    val contact = CallContact(call.details.callerDisplayName ?: "", "", number, "")
    if (number.isEmpty()) return contact
    val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
    val projection = arrayOf(PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI, PhoneLookup.TYPE, PhoneLookup.LABEL)
    runCatching {
        contentResolver.query(uri, projection, null, null, null)?.use {
            if (it.moveToFirst()) {
                contact.name = it.getString(0) ?: contact.name
                contact.photoUri = it.getString(1) ?: ""
                contact.numberLabel = Phone.getTypeLabel(resources, it.getInt(2), it.getString(3)).toString()
            }
        }
    }
    return contact
}
