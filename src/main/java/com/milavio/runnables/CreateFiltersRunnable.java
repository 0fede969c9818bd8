/*
 * Runs filter creation on a background thread by calling FiltersLogic through the shared
 * LogicManager.
 */
package com.milavio.runnables;

import com.milavio.logic.LogicManager;

public class CreateFiltersRunnable extends BaseRunnable {

    public CreateFiltersRunnable() {
        super();
    }

    @Override
    public void run() {
        LogicManager.getInstance().getFiltersLogic().backThreadCreateFilters();
    }
}
