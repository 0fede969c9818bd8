/*
 * Answers a broadcast by finding duplicates in the background and posting a notification with
 * their total. onReceive goes on to scheduleDuplicateCheck only if the merge permissions are
 * granted, shouldShowNotificationService returns true and the merge screen is not visible. If a
 * duplicate search is already running, the check is retried every 30 minutes through a Handler
 * instead of starting a second search. Permissions are tested again on the worker thread and
 * before posting, since they can change while the search runs.
 */
package com.milavio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;

import com.orhanobut.logger.Logger;
import com.milavio.logic.MergeLogic;
import com.milavio.logic.NotificationsLogic;
import com.milavio.logic.PackageLogic;
import com.milavio.utils.PermissionUtils;

import java.util.concurrent.TimeUnit;

public class MergeNotificationPublisher extends BroadcastReceiver {

    public boolean hasPermissions(Context context) {
        return PermissionUtils.hasBackupsMergePermissions(context);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!hasPermissions(context)) {
            return;
        }

        Logger.w("[MergeNotificationPublisher] onReceive");
        boolean isAppVisible = PackageLogic.getInstance().shouldShowNotificationService(context);
        boolean isMergeVisible = MergeLogic.getInstance().isMergeActivityVisible();

        if (isAppVisible && !isMergeVisible) {
            scheduleDuplicateCheck(context);
        }
    }

    /**
     * Find duplicates in the background and show notification of how many duplicates were found
     *
     * @param context A valid context
     */
    private void scheduleDuplicateCheck(final Context context) {
        // The delayed run re-enters this method, which tests isFindingDuplicates again, so retries
        // repeat every 30 minutes; the onReceive conditions are not tested again.
        if (MergeLogic.getInstance().isFindingDuplicates()) {
            long notificationUpdate = TimeUnit.MINUTES.toMillis(30);
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    runDuplicatesCheck(MergeNotificationPublisher.this, context);
                }
            }, notificationUpdate);
            Logger.e("[NotificationDuplicatesTask] DELAYED!!!");
            return;
        }

        AsyncTask<Void, Void, Integer> notificationDuplicatesTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                // A null result means the search was skipped because permissions were missing.
                if(!hasPermissions(context)){
                    return null;
                }
                Logger.d("[NotificationDuplicatesTask] onPreExecute");
                MergeLogic mergeLogic = MergeLogic.getInstance();
                // findDuplicates runs to completion on the pool thread before the total is read
                // from the same MergeLogic instance.
                mergeLogic.findDuplicates(context);

                return mergeLogic.getTotalDuplicatesCount();
            }

            @Override
            protected void onPostExecute(Integer totalCount) {
                super.onPostExecute(totalCount);

                Logger.d("[NotificationDuplicatesTask] onPostExecute");
                // Posts only while permissions still hold and the total is above 0; a total of 0
                // posts nothing.
                if (hasPermissions(context) && totalCount>0) {
                    NotificationsLogic.getInstance().postMergeDuplicatesNotification(context, totalCount);
                }
            }
        };

        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queueing it on
        // the default serial executor.
        notificationDuplicatesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static bridge that lets the delayed Runnable call scheduleDuplicateCheck again on the same
     * publisher.
     */
    static void runDuplicatesCheck(MergeNotificationPublisher mergeNotificationPublisher, Context context) {
        mergeNotificationPublisher.scheduleDuplicateCheck(context);
    }
}
