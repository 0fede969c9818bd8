package com.milavio.receivers;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs AutoBackupReceiver's version check and backup off the main thread.
 */
class AutoBackupTask extends AsyncTask<Void, Void, Void> {

    private final AutoBackupReceiver receiver;
    private final Context context;

    AutoBackupTask(AutoBackupReceiver receiver, Context context) {
        this.receiver = receiver;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        receiver.runAutoBackup(context);
        return null;
    }
}
