/*
 * Handles the action buttons of a missed-call notification: open the call history, call back, send
 * a message, save the caller as a contact, or reveal the caller ID. Every click first clears the
 * notification and any call summary view, then stores the notification's post time. Call back and
 * message carry no number: getLastMissedCallNumber takes the newest missed call from the call log
 * and returns its number only if it was logged within a minute of the post time. Save takes the
 * name and number from intent extras instead.
 */
package com.milavio.receivers;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.milavio.R;
import com.milavio.logic.CallerIdLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.ui.activities.ContactsAppActivity;
import com.milavio.utils.AnalyticsUtils;
import com.milavio.utils.PermissionUtils;

import me.leolin.shortcutbadger.ShortcutBadger;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class MissedCallsNotificationClickReceiver extends BroadcastReceiver {

    /**
     * onReceive compares the incoming action with these strings; an action that matches none of
     * them does nothing beyond the clearing steps.
     */
    public static String ACTION_MESSAGE = "action_message";
    public static String ACTION_CALL_BACK = "action_call_back";
    public static String ACTION_OPEN_CALL_LOG_HISTORY = "action_open_call_log_history";
    public static String ACTION_SAVE = "action_save";
    public static String ACTION_REVEAL = "action_reveal";

    /**
     * Extra keys: the notification's post time in milliseconds, and the name and number that the
     * save action uses.
     */
    public static String ARG_POST_TIME = "arg_post_time";
    public static String ARG_CALLER_ID = "arg_caller_id";
    public static String ARG_NUMBER = "arg_number";

    /**
     * Set on every onReceive and used only by getLastMissedCallNumber; it is 0 when the extra is
     * missing.
     */
    private long postTime;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationsLogic.getInstance().clearSimplerNotification(context);
        CallerIdLogic.getInstance().dismissCallSummaryView();

        postTime = intent.getLongExtra(ARG_POST_TIME, 0);

        String action = intent.getAction();
        if (ACTION_OPEN_CALL_LOG_HISTORY.equals(action)) {
            openCallLogHistory(context, ACTION_OPEN_CALL_LOG_HISTORY);
        } else if (ACTION_CALL_BACK.equals(action)) {
            callBack(context);
        } else if (ACTION_MESSAGE.equals(action)) {
            sendMessage(context);
        } else if (ACTION_SAVE.equals(action)) {
            String number = intent.getStringExtra(ARG_NUMBER);
            String name = intent.getStringExtra(ARG_CALLER_ID);
            saveContact(context, name, number);
        } else if (ACTION_REVEAL.equals(action)) {
            revealCallerId(context);
            AnalyticsUtils.callerIdLoginToRevealNotifClicked(context);
        }
    }

    /**
     * NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TASK replaces the
     * activity's existing task; a failure to start is ignored.
     */
    private void revealCallerId(Context context) {
        Intent revealIntent = new Intent(context, ContactsAppActivity.class);
        revealIntent.setAction("caller_id_tap_to_reveal");
        revealIntent.putExtra("contains_simpler_notif_click", true);
        revealIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            context.startActivity(revealIntent);
        } catch (Exception ignore) {
        }
    }

    /**
     * Fills the template with the localized name of the phone permission.
     */
    private void showPermissionToast(Context context) {
        String toastTemplate = context.getString(R.string.Please_enable_your_s_permission_in_settings);
        String toastMessage = String.format(toastTemplate, context.getString(R.string.Phone));
        Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing unless both name and number are present. The extra asks the insert screen to
     * close once saving completes.
     */
    private void saveContact(Context context, String name, String number) {
        if (name != null && number != null) {
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, android.provider.ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("finishActivityOnSaveCompleted", true);

            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The action string is passed to the activity unchanged so it can choose what to open.
     */
    private void openCallLogHistory(Context context, String action) {
        Intent intent = new Intent(context, ContactsAppActivity.class);
        intent.setAction(action);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        try {
            context.startActivity(intent);
        } catch (Exception ignore) {

        }
    }

    /**
     * A null number opens nothing; otherwise the number is appended to the sms: scheme as is.
     */
    private void openSmsApp(Context context, String number) {
        if (number == null) return;
        Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
        smsIntent.setData(Uri.parse("sms:".concat(number)));
        smsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(smsIntent);
        } catch (Exception ignore) {

        }
    }

    /**
     * The analytics event is sent before any check. Without phone permission, nothing happens
     * beyond the toast shown by the lookup. With it, the call is placed only if a matching number
     * was found, and the notification and badge are cleared in both cases.
     */
    private void callBack(Context context) {
        AnalyticsUtils.dialingEvent(context, "missed_call_notif_quick_dial");
        String lastNumber = getLastMissedCallNumber(context);
        if (PermissionUtils.hasPhonePermissions(context)) {
            if (lastNumber != null) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // Uri.encode escapes characters such as # that would otherwise be read as URI
                // syntax.
                callIntent.setData(Uri.parse("tel:" + Uri.encode(lastNumber)));
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(callIntent);
                } catch (Exception ignore) {
                }
            }

            NotificationsLogic.getInstance().clearSimplerNotification(context);
            ShortcutBadger.removeCount(context);
        }
    }

    private void sendMessage(Context context) {
        String lastNumber = getLastMissedCallNumber(context);
        openSmsApp(context, lastNumber);
    }

    /**
     * Returns null in three cases: without phone permission (after a toast), when there are no
     * missed calls, or when the newest one does not match the notification's time.
     */
    private String getLastMissedCallNumber(Context context) {
        String lastUnknownNumber = null;
        Cursor cursor = null;

        if (!PermissionUtils.hasPhonePermissions(context)) {
            showPermissionToast(context);
            return null;
        }

        try {
            // Only missed calls, newest first; only the first row is read.
            String selectClause = String.format("%s = ?", CallLog.Calls.TYPE);
            String[] selectArgs = new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)};
            cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.DATE
                    },
                    selectClause,
                    selectArgs,
                    CallLog.Calls.DATE + " DESC");
            // The indexes follow the projection, so column 0 is NUMBER and column 1 is DATE; an
            // empty result leaves the number null.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long date = cursor.getLong(1);

                // Joda-Time on Android must be initialized before DateTime objects are built.
                JodaTimeAndroid.init(context);
                DateTime dateNotification = new DateTime(postTime);
                DateTime dateCallLog = new DateTime(date);

                // minutesBetween counts whole minutes, so any gap under 60 seconds in either
                // direction gives 0 and counts as a match. Example: a call logged 40 seconds
                // before the post gives 0, a match, while 90 seconds gives -1, which is not a
                // match. A postTime of 0 never matches a recent call.
                int minutes = Minutes.minutesBetween(dateNotification, dateCallLog).getMinutes();
                boolean isCallBelongsToNotification = Math.abs(minutes) < 1;
                if (isCallBelongsToNotification) {
                    lastUnknownNumber = cursor.getString(0);
                }
            }
        } finally {
            // The cursor is closed on every path, including when a read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return lastUnknownNumber;
    }
}
