/*
 * Listens to every posted notification and cancels those that come from a fixed set of dialer
 * packages and whose lower-cased title or text contains one of the localized missed-call phrases.
 * The phrases come from NotificationsLogic and the packages from a hard-coded set; both are loaded
 * in onCreate and again lazily if still null. Matching notifications from other packages are only
 * logged, and only when the device language is English.
 */
package com.milavio.services;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.milavio.data.MissedCallLocalization;
import com.milavio.logic.NotificationsLogic;

import java.util.HashSet;
import java.util.Locale;

import timber.log.Timber;

public class MissedCallNotificationListenerService extends NotificationListenerService {

    /**
     * Package names whose missed-call notifications are cancelled; a package name must match
     * exactly.
     */
    private HashSet dialerPackages;
    private MissedCallLocalization missedCallLocalization;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        final boolean isFromDialer = isFromDialerApp(sbn);

        final boolean isMissedCallNotification = isMissedCallNotification(sbn);

        if (isFromDialer && isMissedCallNotification) {
            dismissNotification(sbn);
        }
        else if (isMissedCallNotification && isEnglishLocale()) {
            // An unlisted app's missed-call notice (the English phrase is a sure match) is only noted.
            Timber.d("Missed-call notification from unlisted package %s", sbn.getPackageName());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // No need to implement
    }

    /**
     * Cancels by the notification's key, so only this one notification is removed.
     */
    private void dismissNotification(StatusBarNotification sbn) {
        String notificationKey = sbn.getKey();
        cancelNotification(notificationKey);
    }

    /**
     * Title and text are lower-cased before the contains checks, so the localized phrases are
     * matched against lower-case text; a match in either field is enough.
     */
    private boolean isMissedCallNotification(StatusBarNotification sbn) {
        final String title = getNotificationTitle(sbn);
        final String text = getNotificationText(sbn);

        if (missedCallLocalization == null) {
            loadLocalization();
        }

        final boolean containsInTitle = title != null && (title.contains(missedCallLocalization.missedCall) || title.contains(missedCallLocalization.missedCalls));
        final boolean containsInText = text != null && (text.contains(missedCallLocalization.missedCall) || text.contains(missedCallLocalization.missedCalls));
        return containsInTitle || containsInText;
    }

    private String getNotificationText(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        if (extras != null && extras.containsKey(Notification.EXTRA_TEXT)) {
            final String text = extras.getString(Notification.EXTRA_TEXT);
            if (text != null) {
                return text.toLowerCase();
            }
        }
        return null;
    }

    /**
     * Falls back to EXTRA_TEXT only when the extras have no EXTRA_TITLE key; a title key with a
     * null value returns null without the fallback. With the fallback, title and text are the same
     * string.
     */
    private String getNotificationTitle(StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;

        if (extras != null) {
            if (extras.containsKey(Notification.EXTRA_TITLE)) {
                final String title = extras.getString(Notification.EXTRA_TITLE);
                if (title != null) {
                    return title.toLowerCase();
                }
            }
            else if (extras.containsKey(Notification.EXTRA_TEXT)) {
                final String title = extras.getString(Notification.EXTRA_TEXT);
                if (title != null) {
                    return title.toLowerCase();

                }
            }
        }

        return null;
    }

    private void loadLocalization() {
        missedCallLocalization = NotificationsLogic.getInstance().getMissedCallLocalization();
    }

    private void initDialerPackages() {
        dialerPackages = new HashSet();
        dialerPackages.add("com.android.server.telecom");
        dialerPackages.add("com.android.phone");
        dialerPackages.add("com.samsung.android.contacts");
        dialerPackages.add("com.samsung.android.dialer");
        dialerPackages.add("com.truecaller");
        dialerPackages.add("com.truecaller.phoneapp");
        dialerPackages.add("com.android.dialer");
        dialerPackages.add("com.callapp.contacts");
        dialerPackages.add("com.google.android.dialer");
        dialerPackages.add("com.contapps.android");
        dialerPackages.add("com.allinone.callerid");
        dialerPackages.add("com.truecaller.row");
    }

    private boolean isEnglishLocale() {
        // Checks only the language, so en_US and en_GB both count as English.
        return "en".equals(Locale.getDefault().getLanguage().toLowerCase());
    }

    private boolean isFromDialerApp(StatusBarNotification sbn) {
        if (dialerPackages == null) {
            initDialerPackages();
        }
        final String packageName = sbn.getPackageName();
        // A null package name counts as not from a dialer.
        return packageName != null && dialerPackages.contains(packageName);
    }

    /**
     * Fills both lazily checked fields up front, so the first notification needs no loading.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initDialerPackages();
        loadLocalization();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        Timber.d("Listener connected");
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        Timber.d("Listener disconnected");
    }
}
