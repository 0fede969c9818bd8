/*
 * Watches the system call log and, on each change, starts two jobs: a missed-call check that posts
 * a notification and a launcher badge count, and a background sync that broadcasts grouped call
 * logs inside the app through LocalBroadcastManager. The sync compares the newest call date in the
 * log with the one saved in preferences to decide whether to also send a partial list since that
 * saved date. Two volatile flags, shared between the observer's callback thread and the worker
 * thread, keep one sync running at a time and record changes that arrive during it.
 */
package com.milavio.services;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CallLog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.orhanobut.logger.Logger;
import com.milavio.domain.features.call_log.models.CallLogData;
import com.milavio.domain.features.call_log.models.GroupedCallLogs;
import com.milavio.logic.CallLogLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.QueryLogic;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.PermissionUtils;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import timber.log.Timber;

public class CallLogObserver extends ContentObserver {

    public static final Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;

    private Context context;
    /**
     * Set while a sync is pending or running; while it is true, onChange starts neither job.
     */
    private volatile boolean isQuerying;
    /**
     * Set by every onChange, including the one that starts a sync, and consumed by syncCallLogs to
     * run one more pass.
     */
    private volatile boolean pendingChange;

    public CallLogObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
        isQuerying = false;
        pendingChange = false;
    }

    private class SyncCallLogTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            syncCallLogs();

            return null;
        }
    }

    // --------------------------------------------------------------------------------------------
    // MISSED CALLS
    // --------------------------------------------------------------------------------------------

    private void checkMissedCalls() {
        // execute() uses AsyncTask's serial executor, apart from the sync task's thread pool;
        // onPostExecute runs on the main thread, where the notification and badge are posted.
        new AsyncTask<Void, Void, ArrayList>() {
            @Override
            protected ArrayList doInBackground(Void... params) {
                return queryNewMissedCalls();
            }

            @Override
            protected void onPostExecute(ArrayList missedCalls) {
                super.onPostExecute(missedCalls);
                if (missedCalls != null && !missedCalls.isEmpty()) {
                    if (PermissionUtils.hasNotificationAccess(context)) {
                        NotificationsLogic.getInstance().postMissedCallNotification(context, missedCalls);
                    }
                    try {
                        // The badge shows the number of rows returned, e.g. three new missed-call
                        // rows give a badge of 3; a failure from the badge library is only
                        // printed.
                        ShortcutBadger.applyCount(context, missedCalls.size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute();
    }

    /**
     * Reads column 0 as call id, 1 as number and 2 as date. Returns null for an empty cursor, for
     * a first-row id equal to the stored last id (already notified), or on any exception,
     * including a null cursor failing at getCount.
     */
    private ArrayList queryNewMissedCalls() {
        Cursor cursor = null;
        ArrayList missedCalls = new ArrayList();
        try {
            cursor = QueryLogic.getInstance().getMissedCallsCursor(context);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                final long id;
                id = cursor.getLong(0);
                if (id == NotificationsLogic.getInstance().getLastMissedCallId()) {
                    return null;
                }
                // The id is stored before the rows are read, so an exception later still marks
                // this set as handled.
                NotificationsLogic.getInstance().setLastMissedCallId(id);
                do {
                    CallLogData call;

                    call = new CallLogData();
                    call.setPhoneNumber(cursor.getString(1));
                    call.setCallDate(cursor.getLong(2));

                    missedCalls.add(call);
                }
                while (cursor.moveToNext());

            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return missedCalls;
    }

    // --------------------------------------------------------------------------------------------
    // CALL LOG
    // --------------------------------------------------------------------------------------------

    private long getNewestCallDate() {
        // Returns the newest DATE value. Returns 0 for an empty log, a null cursor or any error; 0
        // is also the preferences default. Only the first row is read.
        Cursor cursor = null;
        try {
            Uri    CALLS_URI = CallLog.Calls.CONTENT_URI;
            String[]    CALLS_PROJECTION = new String[] { CallLog.Calls.DATE };

            cursor = context.getContentResolver().query(CALLS_URI, CALLS_PROJECTION, null, null, CallLog.Calls.DATE + " DESC");
            if (cursor == null || cursor.getCount() == 0) {
                return 0;
            }
            cursor.moveToFirst();

            return cursor.getLong(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    private void syncCallLogs() {
        long start = System.currentTimeMillis();
        Timber.d("get call logs start = %s", start);
        isQuerying = true;
        long newestCD = getNewestCallDate();

        long newestInSP = loadNewestInPrefs();

        // Example: saved date 1000 and newest log date 1500 save 1500 and broadcast calls from
        // 1000 as a diff; equal dates skip the diff.
        if (newestCD > newestInSP) {
            Logger.d("-- createListAndBroadcastIt: diff");
            saveNewestCallDate(newestCD);
            createListAndBroadcastIt(newestInSP);
        }
        // Because the onChange that started this sync also set pendingChange, the first pass
        // always recurses once, and that second pass, seeing no new change, sends the full list.
        isQuerying = false;
        if (pendingChange) {
            pendingChange = false;
            syncCallLogs();
        }
        else {
            Logger.d("-- createListAndBroadcastIt: full");
            createListAndBroadcastIt(0);
        }
        Timber.d("get call logs end = %s", (System.currentTimeMillis() - start));
    }

    private void saveNewestCallDate(long newestCD) {
        FilesUtils.saveToPreferences("newest_call_prefs_key", newestCD);
    }

    /**
     * Public so other code reads the same saved newest-call date that saveNewestCallDate writes
     * under this key; 0 when nothing is saved.
     */
    public static long loadNewestInPrefs() {
        return FilesUtils.getLongFromPreferences("newest_call_prefs_key", 0);
    }

    /**
     * A fromDate of 0 requests the whole grouped log and marks the broadcast as not a diff; any
     * positive date marks it a diff. A null list from CallLogLogic sends nothing.
     */
    public void createListAndBroadcastIt(long fromDate) {

        ArrayList<GroupedCallLogs> callLogsList = CallLogLogic.getInstance().getGroupedCallsFromDB(context, fromDate);
        if (callLogsList != null) {
            Intent intent = new Intent("simpler_call_log_receiver");
            intent.putExtra("receiver_arg_call_log_change", true);
            intent.putExtra("receiver_arg_list", callLogsList);
            intent.putExtra("receiver_arg_is_diff", fromDate > 0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Timber.d( "on change selfChange");
        Logger.i("***********   call log onChange   ***********");
        // Flagged first, so a change arriving while a sync runs is picked up by that sync's extra
        // pass instead of starting a second sync.
        pendingChange = true;
        if (PermissionUtils.hasPhonePermissions(context)) {
            if (!isQuerying) {
                long start = System.currentTimeMillis();
                Timber.d("Check missed call start = %s", start);

                checkMissedCalls();

                Timber.d("Check missed call end = %s", (System.currentTimeMillis() - start));

                // Set on the callback thread before the task starts, so another onChange arriving
                // before the worker runs does not start a second sync.
                isQuerying = true;
                // THREAD_POOL_EXECUTOR lets the sync run alongside the missed-call task rather
                // than queueing behind it on the serial executor.
                new SyncCallLogTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
