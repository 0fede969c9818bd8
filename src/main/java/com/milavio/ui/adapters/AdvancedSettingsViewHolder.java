package com.milavio.ui.adapters;

import android.widget.CheckBox;
import android.widget.TextView;

/**
 * The views of one AdvancedSettingsAdapter row; a headline has only the title.
 */
class AdvancedSettingsViewHolder {
    TextView titleTextView;
    TextView subtitleTextView;
    CheckBox checkBox;
}
