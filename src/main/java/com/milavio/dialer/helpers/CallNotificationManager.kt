package com.milavio.dialer.helpers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.telecom.Call
import androidx.core.app.NotificationCompat
import com.milavio.R
import com.milavio.dialer.activities.CallActivity
import com.milavio.dialer.extensions.getCallContact

/** The ongoing-call notification; a tap, or a ringing call on a locked screen, opens CallActivity. */
class CallNotificationManager(private val context: Context) {

    private val channelId = "channel_id_call"
    private val notificationId = 42
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun setupNotification() {
        val call = CallManager.getPrimaryCall() ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(channelId, context.getString(R.string.Incoming_call), NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val contact = context.getCallContact(call)
        val ringing = call.state == Call.STATE_RINGING
        val intent = PendingIntent.getActivity(
            context, 0, CallActivity.getStartIntent(context),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_call_white_24dp)
            .setContentTitle(contact.name.ifEmpty { contact.number })
            .setContentText(context.getString(if (ringing) R.string.Incoming_call else R.string.Ongoing_call))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(intent)
            .apply { if (ringing) setFullScreenIntent(intent, true) }
            .build()
        notificationManager.notify(notificationId, notification)
    }

    fun cancelNotification() {
        notificationManager.cancel(notificationId)
    }
}
