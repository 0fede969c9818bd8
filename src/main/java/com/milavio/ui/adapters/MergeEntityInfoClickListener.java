package com.milavio.ui.adapters;

import android.view.View;

/**
 * Passes a tap on a merge row's info button to the adapter's listener with the row position.
 */
class MergeEntityInfoClickListener implements View.OnClickListener {
    private final MergeExpandableListAdapter adapter;
    private final int position;

    MergeEntityInfoClickListener(MergeExpandableListAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.listener.onMergeEntityInfoClick(position);
    }
}
