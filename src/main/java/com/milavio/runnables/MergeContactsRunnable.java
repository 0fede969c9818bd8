/*
 * Runs a contacts merge as a Runnable: the constructor flag picks the manual or the automatic
 * merge in MergeLogic, and run does nothing when no application context is available.
 */
package com.milavio.runnables;

import android.content.Context;

import com.milavio.application.SimplerApplication;
import com.milavio.logic.MergeLogic;

public class MergeContactsRunnable extends BaseRunnable {

    private boolean manualMerge;

    public MergeContactsRunnable(boolean manualMerge) {
        this.manualMerge = manualMerge;
    }

    @Override
    public void run() {
        Context context = SimplerApplication.getContext();
        if (context == null) {
            return;
        }
        if (manualMerge) {
            MergeLogic.getInstance().backThreadManualMergeContacts(context);
        } else {
            MergeLogic.getInstance().backThreadMergeContacts(context);
        }
    }
}
