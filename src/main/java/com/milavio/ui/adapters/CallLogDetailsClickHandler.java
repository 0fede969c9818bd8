package com.milavio.ui.adapters;

import android.view.View;

/**
 * Passes a tap on a call log row's details button to the adapter's listener with the row position.
 */
class CallLogDetailsClickHandler implements View.OnClickListener {
    private final CallLogsAdapter adapter;
    private final int position;

    CallLogDetailsClickHandler(CallLogsAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.callLogDetailsClickListener.onCallLogDetailsClick(position);
    }
}
