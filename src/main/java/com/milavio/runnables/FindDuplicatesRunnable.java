/*
 * Starts the duplicate-contact search on a background thread by calling MergeLogic through the
 * shared LogicManager.
 */
package com.milavio.runnables;

import com.milavio.logic.LogicManager;

public class FindDuplicatesRunnable extends BaseRunnable {

    public FindDuplicatesRunnable() {
        super();
    }

    @Override
    public void run() {
        LogicManager.getInstance().getMergeLogic().backThreadFindDuplicates();
    }
}
