package com.milavio.interfaces;

import android.os.Bundle;

import com.milavio.ui.fragments.BaseFragment;

/** Implemented by activities that host the filters and backup screens. */
public interface OnBackupActivityInteractionListener {
    void onFilterClick(Class<? extends BaseFragment> classToOpen, String title, Bundle args);

    void onBackupProcessStatusChange(boolean isRunning);
}
