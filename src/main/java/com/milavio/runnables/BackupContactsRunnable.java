/*
 * Runs a contacts backup as a Runnable: it keeps a backup source and contact ids from
 * construction, then passes them with the application context to BackupLogic, and does nothing
 * when no context is available.
 */
package com.milavio.runnables;

import android.content.Context;

import com.milavio.application.SimplerApplication;
import com.milavio.logic.BackupLogic;

import java.util.ArrayList;

public class BackupContactsRunnable extends BaseRunnable
{

    private ArrayList contactIds;
    private int		  backupSource;

    public BackupContactsRunnable(int backupSource, ArrayList<Long> contactIds) {
        this.backupSource = backupSource;
        this.contactIds = contactIds;
    }

    @Override
    public void run() {
        Context context = SimplerApplication.getContext();
        if (context == null) {
            return;
        }
        BackupLogic.getInstance().backThreadBackupContacts(context, backupSource, contactIds);
    }
}
