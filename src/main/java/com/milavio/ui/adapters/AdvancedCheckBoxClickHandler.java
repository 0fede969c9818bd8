package com.milavio.ui.adapters;

import android.view.View;

import com.milavio.data.AdvancedSettingsListItem;

/**
 * Passes a tap on an AdvancedSettingsAdapter row's checkbox to the adapter's listener with the
 * row's settings option.
 */
class AdvancedCheckBoxClickHandler implements View.OnClickListener {
    private final AdvancedSettingsAdapter adapter;
    private final AdvancedSettingsListItem item;

    AdvancedCheckBoxClickHandler(AdvancedSettingsAdapter adapter, AdvancedSettingsListItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        adapter.checkBoxClickListener.onCheckBoxClick(item.getSettingsOption());
    }
}
