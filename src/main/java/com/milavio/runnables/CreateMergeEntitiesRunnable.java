/*
 * Builds merge entities on a background thread by calling MergeLogic, looked up through
 * LogicManager each time run executes.
 */
package com.milavio.runnables;

import com.milavio.logic.LogicManager;

public class CreateMergeEntitiesRunnable extends BaseRunnable {

    public CreateMergeEntitiesRunnable() {
        super();
    }

    @Override
    public void run() {
        LogicManager.getInstance().getMergeLogic().backThreadCreateMergeEntities();
    }
}
