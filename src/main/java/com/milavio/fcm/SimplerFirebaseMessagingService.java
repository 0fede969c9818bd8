/*
 * Firebase messaging service whose only override is onNewToken, which hands the token to the
 * superclass and logs a debug line without the token value.
 */
package com.milavio.fcm;

import android.app.NotificationManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.orhanobut.logger.Logger;

public class SimplerFirebaseMessagingService extends FirebaseMessagingService {

    private NotificationManager notificationManager = null;
    private String adminChannelId = "ADMIN_CHANNEL_ID";

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        Logger.d("onNewToken");
    }
}
