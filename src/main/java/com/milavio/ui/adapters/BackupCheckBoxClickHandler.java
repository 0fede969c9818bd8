package com.milavio.ui.adapters;

import android.view.View;

/**
 * Passes a tap on a BackupsAdapter row's checkbox to the adapter's listener with the row position.
 */
class BackupCheckBoxClickHandler implements View.OnClickListener {
    private final BackupsAdapter adapter;
    private final int position;

    BackupCheckBoxClickHandler(BackupsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.checkBoxClickListener.onCheckboxClick(position);
    }
}
