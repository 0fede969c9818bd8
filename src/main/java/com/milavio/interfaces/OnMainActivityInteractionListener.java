package com.milavio.interfaces;

/** Implemented by the main activity that hosts the filters and backup screens. */
public interface OnMainActivityInteractionListener {
    void openSettingsActivity();

    void enableUserTouch(boolean enable);

    void dismissStopBackupDialog();

    void setActionBarHomeButtonAction(boolean isRootLevel);

    void setBackStackCount(int count);
}
